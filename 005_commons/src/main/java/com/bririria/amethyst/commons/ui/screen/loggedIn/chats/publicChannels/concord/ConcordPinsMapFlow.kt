/*
 * Turns a flow of maps into a flow of Unit ticks by collecting upstream through
 * ConcordPinsMapCollector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinsMapFlow(
    private val upstream: Flow<Map<*, *>>,
) : Flow<Unit> {
    /**
     * Each upstream map yields exactly one Unit, and nothing is dropped.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) = upstream.collect(ConcordPinsMapCollector(collector))
}
