/*
 * Keeps only the RSVPs that point at one calendar event address from each list the source emits,
 * with the newest createdAt first. Nothing runs until collect is called, and each upstream list
 * yields one emitted list, which is empty when nothing matches.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.detail

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip52Calendar.rsvp.CalendarRSVPEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow projection keeping the RSVPs whose calendar event address is
 * [targetAddress], sorted newest-first.
 */
class RsvpsForFlow(
    private val source: Flow<List<CalendarRSVPEvent>>,
    private val targetAddress: Address,
) : Flow<List<CalendarRSVPEvent>> {
    override suspend fun collect(collector: FlowCollector<List<CalendarRSVPEvent>>) {
        // Each RSVP is tested by comparing its single event address to targetAddress.
        source.collect { rsvps ->
            collector.emit(
                rsvps
                    .filter { it.calendarEventAddress() == targetAddress }
                    .sortedByDescending { it.createdAt },
            )
        }
    }
}
