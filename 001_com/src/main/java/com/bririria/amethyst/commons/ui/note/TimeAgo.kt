/*
 * This turns an epoch-seconds timestamp into a short relative label. It uses caller-supplied words
 * for each unit and falls back to a formatted date after a week. The labels class holds the
 * localized words, and the function picks the unit.
 */
package com.bririria.amethyst.commons.ui.note

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The words of a short "time ago" label, in the user's language: [now] for the last minute, then a
 * count followed by [minutes], [hours] or [days] (for example "m", "h", "d"). Older times show as a
 * date.
 */
data class TimeAgoLabels(
    val now: String,
    val minutes: String,
    val hours: String,
    val days: String,
)

/**
 * All of these spans are in seconds, to match createdAt and nowSeconds.
 */
private const val MINUTE = 60L
private const val HOUR = 60 * MINUTE
private const val DAY = 24 * HOUR
private const val WEEK = 7 * DAY

/**
 * How long ago [createdAt] (seconds since the epoch) was, as of [nowSeconds], after [prefix]: "now",
 * "5m", "3h", "2d", then the month and day, with the year once it is not the current one. A
 * [createdAt] of 0 or less (no time) gives an empty string.
 */
fun timeAgoWith(
    createdAt: Long,
    labels: TimeAgoLabels,
    prefix: String,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
): String {
    // A createdAt of zero or less means no time is known, so even the prefix is dropped.
    if (createdAt <= 0) return ""
    // A timestamp in the future makes ago negative, which falls into the "now" case.
    val ago = nowSeconds - createdAt
    val label =
        when {
            ago < MINUTE -> labels.now
            // Integer division rounds down. For example, 125 seconds gives 125/60 = 2, so the
            // label is "2m".
            ago < HOUR -> "${ago / MINUTE}${labels.minutes}"
            // For example, 3700 seconds gives 3700/3600 = 1, so the label is "1h".
            ago < DAY -> "${ago / HOUR}${labels.hours}"
            ago < WEEK -> "${ago / DAY}${labels.days}"
            else -> {
                val zone = ZoneId.systemDefault()
                val then = Instant.ofEpochSecond(createdAt).atZone(zone)
                // Both years are read in the system zone, so an event near New Year is judged by
                // the local calendar.
                val thisYear = Instant.ofEpochSecond(nowSeconds).atZone(zone).year
                val pattern = if (then.year == thisYear) "MMM d" else "MMM d, yyyy"
                DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(then)
            }
        }
    // The prefix is added to every non-empty label, including dates.
    return prefix + label
}
