package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only `true` values on to the downstream collector.
 */
internal class FilteredBooleanCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * False values are dropped silently, so downstream sees nothing until a true arrives.
     */
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
