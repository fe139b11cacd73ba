/*
 * Maps each FeedState to a stream of row counts. A loaded feed emits its list size on every feed
 * update, and any other state emits a single 0.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.feeds.FeedState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * `transformLatest` body: `Loaded` emits its `LoadedFeedState.list.size`,
 * everything else emits 0.
 */
internal class ConcordBackfillTransformLatest : suspend (FlowCollector<Int>, FeedState) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Int>,
        state: FeedState,
    ) {
        val flow: Flow<Int> =
            if (state is FeedState.Loaded) {
                // Each new LoadedFeedState from this feed yields its current size, e.g. 12 rows
                // emit 12.
                ConcordBackfillSizeFlow(state.feed)
            } else {
                // Any state other than Loaded counts as zero rows.
                flowOf(0)
            }
        // Suspends for as long as the inner flow runs, which for a loaded feed means as long as
        // its feed flow keeps emitting.
        collector.emitAll(flow)
    }
}
