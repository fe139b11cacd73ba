package com.bririria.quartz.utils

/**
 * Clock readings in the units Nostr uses: event times are Unix seconds.
 */
object TimeUtils {
    const val ONE_DAY = 24 * 60 * 60L

    /** Now, in Unix seconds. */
    fun now(): Long = System.currentTimeMillis() / 1000

    /** Now, in Unix milliseconds. */
    fun nowMillis(): Long = System.currentTimeMillis()

    /** One day before now, in Unix seconds. */
    fun oneDayAgo(): Long = now() - ONE_DAY
}
