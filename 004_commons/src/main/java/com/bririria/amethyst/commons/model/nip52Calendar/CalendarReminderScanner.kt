/*
 * Scans the cache once for calendar events the given accounts accepted, and posts a reminder for
 * each timed one about to start. It collects accepted RSVPs by those authors and resolves each to
 * its cached calendar event. It keeps events that start within the lead window, checks the log,
 * and records an event only after post succeeds.
 */
package com.bririria.amethyst.commons.model.nip52Calendar

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.CalendarReminderLogStore
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip52Calendar.rsvp.CalendarRSVPEvent

/**
 * Finds the timed calendar events that the [accounts] accepted (RSVP `accepted`) and that start
 * within the lead time, and posts each one reminder: the [CalendarReminderLogStore] remembers the
 * events posted, so a later scan skips them.
 */
object CalendarReminderScanner {
    /** A reminder to post: the event [eventId] (the event's id) starts in [minutesAway] minutes. */
    class Due(
        val eventId: String,
        val title: String?,
        val minutesAway: Int,
    )

    /**
     * Calls [post] for each due event not posted yet, and records those [post] reports as posted.
     * [now] is in Unix seconds.
     */
    suspend fun scan(
        accounts: Set<String>,
        leadMinutes: Int,
        log: CalendarReminderLogStore,
        now: Long,
        cache: LocalCache = LocalCache,
        post: suspend (Due) -> Boolean,
    ) {
        /**
         * With no accounts there are no RSVPs to look for.
         */
        if (accounts.isEmpty()) return
        val attended =
            cache
                .notesMatching(Filter(authors = accounts.toList(), kinds = listOf(CalendarRSVPEvent.KIND)))
                .mapNotNull { (it.event as? CalendarRSVPEvent)?.takeIf { rsvp -> rsvp.isAccepted() }?.calendarEventAddress() }
                .toSet()
        /**
         * attended is a set, so an event accepted by several accounts is handled once.
         */
        attended.forEach { address ->
            val note = cache.getAddressableNoteIfExists(address) ?: return@forEach
            val event = note.event ?: return@forEach
            // All-day events never get reminders.
            val view = appointmentView(note)?.takeIf { !it.isAllDay } ?: return@forEach
            val start = view.startSeconds ?: return@forEach
            // Only starts in the future and at most leadMinutes away pass; multiplying as Long
            // keeps large lead times from overflowing Int.
            if (start <= now || start - now > leadMinutes * 60L) return@forEach
            if (log.wasPosted(event.id)) return@forEach
            // Minutes round up: 61 seconds away gives 2, and 60 gives 1. When post returns false
            // the event stays unlogged, so a later scan tries again.
            if (post(Due(event.id, view.title, ((start - now + 59) / 60).toInt()))) log.markPosted(event.id)
        }
    }
}
