/*
 * Ends a backfill pipeline: each Boolean it receives makes the channel history assembler page
 * further back through advanceAll.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.chats.publicChannels.concord.datasource.ConcordChannelHistorySubAssembler

import kotlinx.coroutines.flow.FlowCollector

/**
 * Final collector: every emission is a signal to back-paginate.
 */
internal class ConcordBackfillAdvanceCollector(
    private val history: ConcordChannelHistorySubAssembler,
) : FlowCollector<Boolean> {
    /**
     * The value is never read, so a false emission also advances unless it is filtered out
     * earlier.
     */
    override suspend fun emit(value: Boolean) {
        history.advanceAll()
    }
}
