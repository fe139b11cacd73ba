/*
 * Converts the current epoch seconds, optionally shifted by an offset, into civil date and time
 * fields using integer arithmetic only.
 */
package com.bririria.kiko.runtime

/** Civil date/time of an instant, as six ints: year, month, day, hour, minute, second. */
object Clock {
    @OptIn(kotlin.time.ExperimentalTime::class)
    private fun nowSeconds(): Long = kotlin.time.Clock.System.now().epochSeconds

    fun utc(): IntArray = civil(nowSeconds())

    /** Same, shifted by [offsetSeconds]. */
    fun local(offsetSeconds: Int): IntArray =
        civil(nowSeconds() + offsetSeconds)

    // civil_from_days: the proleptic Gregorian calendar, no libc.
    private fun civil(epochSeconds: Long): IntArray {
        val days = Math.floorDiv(epochSeconds, 86_400L)
        // floorDiv keeps days rounded down for instants before the epoch: second -1 gives days -1
        // and secondOfDay 86399, so hour 23, minute 59, second 59.
        val secondOfDay = (epochSeconds - days * 86_400L).toInt()

        // Counts days from a March-based year so the leap day falls last; era is a 400-year cycle
        // of 146097 days.
        var z = days + 719_468
        val era = Math.floorDiv(z, 146_097L)
        val doe = z - era * 146_097 // [0, 146096]
        val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365 // [0, 399]
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100) // [0, 365]
        val mp = (5 * doy + 2) / 153 // [0, 11]
        z = doy - (153 * mp + 2) / 5 + 1 // [1, 31]
        val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
        // mp counts months from March, so mp 10 and 11 map to months 1 and 2 and belong to the
        // next year.
        val year = (y + if (month <= 2) 1 else 0).toInt()

        return intArrayOf(year, month, z.toInt(), secondOfDay / 3600, (secondOfDay / 60) % 60, secondOfDay % 60)
    }

    private object Math {
        fun floorDiv(a: Long, b: Long): Long {
            val q = a / b
            return if (a % b != 0L && (a xor b) < 0) q - 1 else q
        }
    }
}
