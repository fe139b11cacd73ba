/*
 * Forwards one Unit for each map it receives and discards the map's contents, so downstream learns
 * only that a change happened.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.FlowCollector

class ConcordPinsMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) = downstream.emit(Unit)
}
