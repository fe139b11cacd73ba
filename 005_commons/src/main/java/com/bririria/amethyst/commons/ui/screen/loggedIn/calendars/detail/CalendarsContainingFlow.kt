/*
 * Narrows each list of calendar collections from the source to those that reference one event
 * address, with the newest createdAt first. Nothing runs until collect is called, and each
 * upstream list yields one emitted list, which is empty when nothing matches.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.detail

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow projection listing the calendar collections whose event addresses
 * include [targetAddress], sorted newest-first.
 */
class CalendarsContainingFlow(
    private val source: Flow<List<CalendarCollectionEvent>>,
    private val targetAddress: Address,
) : Flow<List<CalendarCollectionEvent>> {
    override suspend fun collect(collector: FlowCollector<List<CalendarCollectionEvent>>) {
        // A collection matches when any of its event addresses equals targetAddress.
        source.collect { calendars ->
            collector.emit(
                calendars
                    .filter { cal -> cal.calendarEventAddresses().any { it == targetAddress } }
                    .sortedByDescending { it.createdAt },
            )
        }
    }
}
