package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.chats.publicChannels.relayGroup.datasource.RelayGroupOpenChatHistorySubAssembler

import kotlinx.coroutines.flow.FlowCollector

/**
 * Advances the history to the next page of older events. Called only for the emitted
 * `true` values (filtered upstream).
 */
internal class RelayGroupBackfillAdvancer<T>(
    private val history: RelayGroupOpenChatHistorySubAssembler,
) : FlowCollector<Boolean> {
    /**
     * The value is ignored, since every value that reaches here is true; each one advances all
     * archives once.
     */
    override suspend fun emit(value: Boolean) {
        history.advanceAll()
    }
}
