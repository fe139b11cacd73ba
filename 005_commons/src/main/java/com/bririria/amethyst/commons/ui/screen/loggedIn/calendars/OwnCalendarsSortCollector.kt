/*
 * Sorts each emitted note list with OwnCalendarsComparator before passing it downstream.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.Note

import kotlinx.coroutines.flow.FlowCollector

internal class OwnCalendarsSortCollector<T>(
    private val downstream: FlowCollector<List<Note>>,
) : FlowCollector<T> {
    /**
     * sortedWith returns a new, stable-sorted list and leaves the incoming list unchanged.
     */
    override suspend fun emit(value: T) = downstream.emit((value as List<Note>).sortedWith(OwnCalendarsComparator()))
}
