package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.feeds.FilterByListParams
import com.bririria.amethyst.commons.model.nip52Calendar.FollowsGoing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [FilterByListParams] to the [FollowsGoing] computed by
 * [CalendarsViewModel.foldFollowsGoing] and emits it downstream.
 */
internal class FollowsGoingFoldCollector(
    private val downstream: FlowCollector<FollowsGoing>,
    private val receiver: CalendarsViewModel,
) : FlowCollector<FilterByListParams> {
    /**
     * The fold runs on the collecting coroutine before emitting, so a slow fold delays the next
     * upstream value.
     */
    override suspend fun emit(value: FilterByListParams) = downstream.emit(receiver.foldFollowsGoing(value))
}
