package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.relayClient.paging.PagingStatus

/**
 * Loop-termination predicate for the backfill. The backfill keeps paging while the visible
 * window is short and the archives are still able to yield events.
 */
internal suspend fun relayGroupBackfillWindowCondition(
    count: Int,
    loading: Boolean,
    status: PagingStatus,
): Boolean = count < 50 && !loading && !status.exhausted
