/*
 * Decides whether backfill should go on: true only while the root note's event is still null,
 * nothing is loading and paging is not exhausted.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.relayClient.paging.PagingStatus

internal class ConcordMinichatBackfillUntilRootCondition(
    private val rootNote: Note,
) {
    /**
     * For example, a null root event with loading false and exhausted false gives true; a present
     * event gives false.
     */
    suspend operator fun invoke(
        loading: Boolean,
        status: PagingStatus,
    ): Boolean = rootNote.event == null && !loading && !status.exhausted
}
