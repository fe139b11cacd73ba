package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip52Calendar.rsvp.CalendarRSVPEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Resolves each newly-arrived RSVP's address to its [AddressableNote] and
 * adds it to [CalendarsViewModel.heldRsvps]. RSVPs whose note is not in the
 * cache yet are skipped.
 */
internal class AttendeeRsvpCollector(
    private val viewModel: CalendarsViewModel,
) : FlowCollector<CalendarRSVPEvent> {
    override suspend fun emit(value: CalendarRSVPEvent) {
        // Uses the IfExists lookup so an RSVP never creates a cache entry; an RSVP whose note is
        // absent is dropped.
        LocalCache.getAddressableNoteIfExists(value.address())?.let { viewModel.heldRsvps.add(it) }
    }
}
