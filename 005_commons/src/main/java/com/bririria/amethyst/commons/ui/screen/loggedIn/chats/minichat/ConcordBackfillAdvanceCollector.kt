/*
 * Advances all of the Concord channel history sub-assembler on each emission it receives.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.chats.publicChannels.concord.datasource.ConcordChannelHistorySubAssembler

import kotlinx.coroutines.flow.FlowCollector

internal class ConcordBackfillAdvanceCollector(
    private val history: ConcordChannelHistorySubAssembler,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is never read, so a false emission advances the history just as a true
        // one does.
        history.advanceAll()
    }
}
