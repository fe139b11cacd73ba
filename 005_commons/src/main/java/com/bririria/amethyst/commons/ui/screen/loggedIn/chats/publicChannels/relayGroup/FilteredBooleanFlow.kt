/*
 * Wraps an upstream Boolean flow so collectors receive only its true values, by routing each
 * collection through FilteredBooleanCollector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The upstream flow, keeping only its `true` values.
 */
internal class FilteredBooleanFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection, with the given collector wrapped
        // by the filter.
        upstream.collect(FilteredBooleanCollector(collector))
    }
}
