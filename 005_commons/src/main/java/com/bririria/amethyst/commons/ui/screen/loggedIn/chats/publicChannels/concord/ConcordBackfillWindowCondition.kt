package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.relayClient.paging.PagingStatus

/**
 * Backfill keeps going while the visible feed holds fewer than 50
 * rows, nothing is currently loading and the paging status says the
 * history is not yet exhausted.
 */
internal class ConcordBackfillWindowCondition :
    suspend (Int, Boolean, PagingStatus) -> Boolean {
    /**
     * With 49 rows, not loading and not exhausted, this returns true; 50 rows, loading or
     * exhaustion returns false.
     */
    override suspend fun invoke(
        size: Int,
        loading: Boolean,
        status: PagingStatus,
    ): Boolean = size < 50 && !loading && !status.exhausted
}
