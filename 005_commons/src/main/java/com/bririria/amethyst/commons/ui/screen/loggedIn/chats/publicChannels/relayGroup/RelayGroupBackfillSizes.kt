package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.feeds.FeedState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Emits the size of the loaded visible window, or 0 while still loading.
 */
internal suspend fun FlowCollector<Int>.emitBackfillSizes(state: FeedState) {
    // A non-loaded state emits a single 0, which stays under the 50-event window threshold.
    // emitAll returns only when the feed's flow completes.
    val sizes =
        if (state is FeedState.Loaded) {
            state.feed.map { it.list.size }
        } else {
            flowOf(0)
        }
    emitAll(sizes)
}
