/*
 * Adapts an Int collector to receive LoadedFeedState values, forwarding each state's row count
 * downstream so sizes can be compared.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.feeds.LoadedFeedState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-emits the feed's `list.size` downstream.
 */
internal class ConcordBackfillSizeCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<LoadedFeedState> {
    override suspend fun emit(value: LoadedFeedState) {
        // An empty list forwards 0.
        downstream.emit(value.list.size)
    }
}
