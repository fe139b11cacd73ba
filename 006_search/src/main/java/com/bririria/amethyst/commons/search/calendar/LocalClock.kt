package com.bririria.amethyst.commons.search.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Calendar days on this machine's clock and time zone. */
object LocalClock {
    fun today(): SearchDate = SearchDate.civilFromDays(LocalDate.now().toEpochDay())

    /** The first second of [date] in the local time zone, in seconds since the epoch. */
    fun startOfDay(date: SearchDate): Long = LocalDate.ofEpochDay(date.daysFromEpoch()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

    /** Maps timestamps to local days, in the time zone current when it is taken. */
    fun epochDayCounter(): EpochDayCounter = EpochDayCounter(ZoneId.systemDefault())
}

/** Maps a time in seconds to the local day (days since 1970-01-01) in [zone]. */
class EpochDayCounter(
    private val zone: ZoneId,
) {
    fun epochDay(epochSeconds: Long): Long = Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate().toEpochDay()
}
