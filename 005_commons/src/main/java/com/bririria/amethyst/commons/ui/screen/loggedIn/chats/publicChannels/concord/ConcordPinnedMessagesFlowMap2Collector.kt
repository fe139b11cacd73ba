/*
 * Receives ConcordCommunityState values and forwards one Unit downstream for each, discarding the
 * state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.quartz.concord.cord02Community.ConcordCommunityState
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinnedMessagesFlowMap2Collector(
    private val thisUnsafeFlow: FlowCollector<Unit>,
) : FlowCollector<ConcordCommunityState> {
    override suspend fun emit(value: ConcordCommunityState) {
        // Suspends until downstream accepts; its exceptions propagate back to the upstream
        // emitter.
        thisUnsafeFlow.emit(Unit)
    }
}
