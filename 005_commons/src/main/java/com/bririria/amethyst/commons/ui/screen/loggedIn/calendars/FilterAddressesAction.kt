package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent

/**
 * Resolves the address set for the selected calendar. Returns null when no
 * calendar is selected or no calendar with that d-tag is found.
 */
internal class FilterAddressesAction {
    suspend operator fun invoke(
        dTag: String?,
        calendars: List<CalendarCollectionEvent>,
    ): Set<Address>? {
        if (dTag == null) return null
        // Null means no selection or no match, unlike an empty set. The first calendar with the
        // d-tag wins, and duplicate addresses collapse.
        return calendars
            .firstOrNull { it.dTag() == dTag }
            ?.calendarEventAddresses()
            ?.toSet()
    }
}
