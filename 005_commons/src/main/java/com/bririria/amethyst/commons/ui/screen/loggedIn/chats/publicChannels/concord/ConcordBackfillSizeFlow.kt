package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.feeds.LoadedFeedState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of loaded feed states to the size of each state's list.
 */
internal class ConcordBackfillSizeFlow(
    private val upstream: Flow<LoadedFeedState>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect subscribes upstream again, and sizes arrive one per feed state, in order.
        upstream.collect(ConcordBackfillSizeCollector(collector))
    }
}
