/*
 * Maps every ConcordCommunityState from the wrapped flow to Unit, so a collector hears only that a
 * new state arrived.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.quartz.concord.cord02Community.ConcordCommunityState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinnedMessagesFlowMap2(
    private val thisUnsafeTransformInlined: Flow<ConcordCommunityState>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each collect call subscribes to the upstream flow again.
        thisUnsafeTransformInlined
            .collect(ConcordPinnedMessagesFlowMap2Collector(collector))
    }
}
