package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.Note
import com.bririria.quartz.nip01Core.core.Address

/**
 * Combine step for the notes feed: delegates the feed notes and the
 * calendar addresses to [applyCalendarFilter].
 */
internal val notesCalendarFilter: suspend (List<Note>, Set<Address>) -> List<Note> =
    { feedNotes, calendarAddresses -> applyCalendarFilter(feedNotes, calendarAddresses) }
