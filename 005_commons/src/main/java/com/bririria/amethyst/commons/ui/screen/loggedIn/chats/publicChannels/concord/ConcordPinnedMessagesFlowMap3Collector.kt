/*
 * Collects Boolean values and emits one Unit downstream per value, whether it is true or false.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.FlowCollector

class ConcordPinnedMessagesFlowMap3Collector(
    private val thisUnsafeFlow: FlowCollector<Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        thisUnsafeFlow.emit(Unit)
    }
}
