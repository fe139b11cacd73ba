/*
 * Turns a FeedState into a stream of item counts and emits them all into the receiving Int
 * collector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.feeds.FeedState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend inline fun FlowCollector<Int>.emitBackfillCounts(state: FeedState) {
    // A loaded state follows its feed, emitting 3 then 5 as the list grows; any other state emits
    // a single 0.
    val stateFlow =
        when (state) {
            is FeedState.Loaded -> state.feed.map { it.list.size }
            else -> flowOf(0)
        }
    emitAll(stateFlow)
}
