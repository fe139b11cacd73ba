/*
 * Turns a flow of nullable notes into a flow of FollowsGoing values by passing each upstream value
 * to a FollowsGoingCollector built with the view model.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.nip52Calendar.FollowsGoing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FollowsGoingMapFlow(
    private val flow: Flow<Note?>,
    private val model: CalendarsViewModel,
) : Flow<FollowsGoing> {
    override suspend fun collect(collector: FlowCollector<FollowsGoing>) {
        // Each collect call wraps the downstream collector in a new collector instance.
        flow.collect(FollowsGoingCollector(collector, model))
    }
}
