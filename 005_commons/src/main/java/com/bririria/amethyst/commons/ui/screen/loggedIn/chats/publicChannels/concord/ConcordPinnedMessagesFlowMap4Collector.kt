/*
 * Emits one Unit downstream for each Set it receives, ignoring its contents, size and emptiness.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.FlowCollector

class ConcordPinnedMessagesFlowMap4Collector(
    private val thisUnsafeFlow: FlowCollector<Unit>,
) : FlowCollector<Set<*>> {
    override suspend fun emit(value: Set<*>) {
        thisUnsafeFlow.emit(Unit)
    }
}
