package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a `Flow<Boolean>` so that only `true` values reach the collector.
 */
internal class ConcordBackfillFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector and collects upstream again, sharing no filter
        // state.
        upstream.collect(ConcordBackfillFilterCollector(collector))
    }
}
