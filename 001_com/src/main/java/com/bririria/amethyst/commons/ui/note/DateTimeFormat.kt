package com.bririria.amethyst.commons.ui.note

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
