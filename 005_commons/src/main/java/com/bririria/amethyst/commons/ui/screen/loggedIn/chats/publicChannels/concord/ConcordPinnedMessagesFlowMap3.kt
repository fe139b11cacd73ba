/*
 * Maps each Boolean from the wrapped flow to Unit, so true and false alike count as one change
 * signal.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinnedMessagesFlowMap3(
    private val thisUnsafeTransformInlined: Flow<Boolean>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        thisUnsafeTransformInlined
            .collect(ConcordPinnedMessagesFlowMap3Collector(collector))
    }
}
