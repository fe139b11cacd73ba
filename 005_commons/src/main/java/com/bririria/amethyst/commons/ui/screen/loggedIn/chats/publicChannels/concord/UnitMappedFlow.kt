package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps an upstream Flow<T> to Flow<Unit>, discarding the emitted value. */
internal class UnitMappedFlow<T>(
    private val source: Flow<T>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Emits exactly one Unit per upstream value; completion and exceptions from source pass
        // through unchanged.
        source.collect { collector.emit(Unit) }
    }
}
