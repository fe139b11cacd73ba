package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.feeds.LoadedFeedState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each loaded feed state to the size of its list.
 */
internal class LoadedFeedSizeCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<LoadedFeedState> {
    /**
     * Every state emits its size, even when it matches the previous one, since nothing here drops
     * repeats.
     */
    override suspend fun emit(value: LoadedFeedState) {
        downstream.emit(value.list.size)
    }
}
