/*
 * Adapts an Int collector so it can collect LoadedFeedState values, passing on only each state's
 * list size.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.feeds.LoadedFeedState

import kotlinx.coroutines.flow.FlowCollector

internal class ConcordBackfillCountCollector(
    private val thisUnsafeFlow: FlowCollector<Int>,
) : FlowCollector<LoadedFeedState> {
    override suspend fun emit(value: LoadedFeedState) {
        // A state whose list holds 4 items is passed downstream as 4.
        thisUnsafeFlow.emit(value.list.size)
    }
}
