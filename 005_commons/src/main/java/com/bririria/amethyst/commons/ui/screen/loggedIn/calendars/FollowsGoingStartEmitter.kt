package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the start `Unit` for the `onStart { ... }` of
 * [CalendarsViewModel.followsGoing].
 */
internal class FollowsGoingStartEmitter {
    /**
     * Emitting once at start lets the combine fire before any event arrives.
     */
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
