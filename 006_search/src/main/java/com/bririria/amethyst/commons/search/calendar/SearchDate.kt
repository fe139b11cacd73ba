package com.bririria.amethyst.commons.search.calendar

import androidx.compose.runtime.Immutable
import java.time.DateTimeException
import java.time.LocalDate

/** A calendar day (proleptic Gregorian), as search date tokens write it: `YYYY-MM-DD`. */
@Immutable
data class SearchDate(
    val year: Int,
    val month: Int,
    val day: Int,
) {
    fun ymd(): String = toLocalDate().toString()

    /** Days since 1970-01-01. */
    fun daysFromEpoch(): Long = toLocalDate().toEpochDay()

    /** Days since 1970-01-01, as a property (for sorting and keys). */
    val epochDay: Long get() = daysFromEpoch()

    fun plusDays(days: Long): SearchDate = of(toLocalDate().plusDays(days))

    private fun toLocalDate(): LocalDate = LocalDate.of(year, month, day)

    companion object {
        private fun of(date: LocalDate) = SearchDate(date.year, date.monthValue, date.dayOfMonth)

        /** The day [days] days after 1970-01-01. */
        fun civilFromDays(days: Long): SearchDate = of(LocalDate.ofEpochDay(days))

        /** Reads `YYYY-MM-DD`; null for anything else, or a day that does not exist. */
        fun parse(ymd: String): SearchDate? =
            try {
                of(LocalDate.parse(ymd))
            } catch (e: DateTimeException) {
                null
            }
    }
}
