package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import kotlinx.coroutines.flow.FlowCollector

/**
 * Only passes `true` values on to the downstream collector.
 */
internal class ConcordBackfillFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped, so downstream gets no signal when backfill should stop.
        if (value) downstream.emit(value)
    }
}
