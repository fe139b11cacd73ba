/*
 * Formats epoch times for display and gives a key for comparing calendar days. The default locale
 * and the system time zone are both read at each call. The three styles map one-to-one onto
 * java.time's FormatStyle, and FULL has no entry.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** How much of a date or a time [formatDateTime] writes out, in the reader's locale. */
enum class DateTimeStyle(
    internal val style: FormatStyle,
) {
    SHORT(FormatStyle.SHORT),
    MEDIUM(FormatStyle.MEDIUM),
    LONG(FormatStyle.LONG),
}

/** [epochMillis] as a local date and time, in [dateStyle] and [timeStyle]. */
fun formatDateTime(
    epochMillis: Long,
    dateStyle: DateTimeStyle,
    timeStyle: DateTimeStyle,
): String =
    DateTimeFormatter
        .ofLocalizedDateTime(dateStyle.style, timeStyle.style)
        .withLocale(Locale.getDefault())
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/**
 * [timestamp] (seconds since the epoch) as a plain local date and time, with no separator dot in
 * front of it, for use inside a sentence: "Last checked %s".
 */
fun timeAbsoluteNoDot(timestamp: Long): String = formatDateTime(timestamp * 1000, DateTimeStyle.MEDIUM, DateTimeStyle.SHORT)

/** A formatter of the hour and minute of a time, in the reader's locale ("3:05 PM", "15:05"). */
@Composable
fun rememberTimeOfDayFormatter(): DateTimeFormatter {
    val locale = Locale.getDefault()
    // The formatter is rebuilt only when the default locale read in this composition differs from
    // the remembered one.
    return remember(locale) { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale) }
}

/**
 * The local calendar day of [epochMillis] as one number, year * 1000 + day of the year: two times
 * give the same number exactly when they fall on the same local day.
 */
fun calendarYearAndDay(epochMillis: Long): Int {
    val date = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
    // dayOfYear is at most 366, so day 366 of year Y gives Y*1000+366, which stays below day 1 of
    // year Y+1 at (Y+1)*1000+1. The keys therefore never collide and sort in calendar order.
    return date.year * 1000 + date.dayOfYear
}
