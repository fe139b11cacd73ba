/*
 * Reduces calendar events to what an agenda needs: a title, a place, a start in epoch seconds and
 * whether the event is all-day, plus the range of local epoch days it covers. Timed events are
 * read in seconds. All-day events carry ISO dates, which parseDay reads and which become days in
 * the system zone. Unreadable dates give null starts or ranges instead of exceptions.
 */
package com.bririria.amethyst.commons.model.nip52Calendar

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.Note
import com.bririria.quartz.nip52Calendar.CalendarDateSlotEvent
import com.bririria.quartz.nip52Calendar.CalendarTimeSlotEvent
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId

/** What an agenda shows of a calendar event: a time-based one's start, or an all-day one's first local midnight. */
@Immutable
class AppointmentView(
    val title: String?,
    val location: String?,
    val startSeconds: Long?,
    val isAllDay: Boolean,
)

/** The appointment of [note]'s calendar event (kinds 31922, 31923); null for any other note. */
fun appointmentView(note: Note): AppointmentView? =
    when (val event = note.event) {
        is CalendarTimeSlotEvent -> AppointmentView(event.title(), event.location(), event.start(), isAllDay = false)
        is CalendarDateSlotEvent ->
            AppointmentView(
                event.title(),
                event.location(),
                parseDay(event.start())?.atStartOfDay(ZoneId.systemDefault())?.toEpochSecond(),
                isAllDay = true,
            )
        else -> null
    }

/**
 * The local days (days since 1970-01-01) [note]'s calendar event covers: an all-day event its
 * dates up to the day before `end`, a timed one the days of its start and of the last second
 * before its end. Null when the event has no readable start.
 */
fun calendarLocalDayKeyRange(note: Note): LongRange? =
    when (val event = note.event) {
        is CalendarDateSlotEvent -> {
            val first = parseDay(event.start())?.toEpochDay()
            val end = parseDay(event.end())?.toEpochDay()
            // The end date is exclusive: first 100 and end 103 give 100..102. No end, or an end
            // not after the start, gives 100..100.
            first?.let { it..maxOf(it, (end ?: it + 1) - 1) }
        }
        is CalendarTimeSlotEvent -> {
            val zone = ZoneId.systemDefault()
            event.start()?.let { start ->
                val last = maxOf(start, (event.end() ?: start) - 1)
                localDay(start, zone)..localDay(last, zone)
            }
        }
        else -> null
    }

/**
 * Converts through the given zone, so the same second can fall on different days in different
 * zones.
 */
private fun localDay(
    seconds: Long,
    zone: ZoneId,
): Long = java.time.Instant.ofEpochSecond(seconds).atZone(zone).toLocalDate().toEpochDay()

private fun parseDay(value: String?): LocalDate? =
    try {
        // LocalDate.parse expects ISO yyyy-MM-dd; a malformed value throws DateTimeParseException,
        // which is a DateTimeException and is caught below.
        value?.let(LocalDate::parse)
    } catch (e: DateTimeException) {
        null
    }
