package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.quartz.nip01Core.core.Event

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each upstream event to the downstream [FlowCollector] as `Unit`,
 * discarding the event value.
 */
internal class FollowsGoingMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Event> {
    /**
     * Only the arrival counts downstream, so every event, whatever its kind, emits the same Unit.
     */
    override suspend fun emit(value: Event) {
        downstream.emit(Unit)
    }
}
