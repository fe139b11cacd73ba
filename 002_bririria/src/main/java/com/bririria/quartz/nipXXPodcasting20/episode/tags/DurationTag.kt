/*
 * Reads and writes the `duration` tag as whole, non-negative seconds.
 */
package com.bririria.quartz.nipXXPodcasting20.episode.tags

/** `["duration", seconds]`: an episode's length in seconds. */
object DurationTag {
    const val TAG_NAME = "duration"

    /**
     * Negative or non-numeric values give null, as do other tags.
     */
    fun parse(tag: Array<String>): Long? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1].toLongOrNull()?.takeIf { it >= 0 } else null

    fun assemble(seconds: Long): Array<String> = arrayOf(TAG_NAME, seconds.toString())
}
