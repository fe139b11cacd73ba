/*
 * Wraps a Boolean collector and passes on only true values, so false emissions are dropped before
 * they reach it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.FlowCollector

internal class ConcordBackfillFilterCollector(
    private val thisUnsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A sequence of false, true, false reaches the wrapped collector as just true.
        if (value) {
            thisUnsafeFlow.emit(value)
        }
    }
}
