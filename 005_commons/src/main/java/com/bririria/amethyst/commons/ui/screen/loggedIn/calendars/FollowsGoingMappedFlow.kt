package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.quartz.nip01Core.core.Event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every event of the upstream [source] flow to `Unit`.
 */
internal class FollowsGoingMappedFlow(
    private val source: Flow<Event>,
) : Flow<Unit> {
    /**
     * Each collect starts its own collection of source, wrapping the given collector.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) = source.collect(FollowsGoingMapCollector(collector))
}
