/*
 * Parse and build the three numeric tags of listen progress; all share one reader that accepts
 * only non-negative integers.
 */
package com.bririria.quartz.drss.listenProgress.tags

/**
 * Null when the name differs, the value is missing or not a number, or the value is negative.
 * Example: ["position", "-5"] gives null.
 */
private fun seconds(
    name: String,
    tag: Array<String>,
): Long? = if (tag.size >= 2 && tag[0] == name) tag[1].toLongOrNull()?.takeIf { it >= 0 } else null

/** `["position", seconds]`: where the listener stopped in the episode. */
object PositionTag {
    const val TAG_NAME = "position"

    fun parse(tag: Array<String>): Long? = seconds(TAG_NAME, tag)

    /**
     * Negative input is not rejected here, but such a tag then parses to null.
     */
    fun assemble(seconds: Long): Array<String> = arrayOf(TAG_NAME, seconds.toString())
}

/** `["completed", unix seconds]`: when the listener finished the episode. */
object CompletedTag {
    const val TAG_NAME = "completed"

    fun parse(tag: Array<String>): Long? = seconds(TAG_NAME, tag)

    /**
     * Holds a unix time in seconds, which the shared reader parses like the other two.
     */
    fun assemble(at: Long): Array<String> = arrayOf(TAG_NAME, at.toString())
}

/** `["plays", count]`: how many times the episode was played to the end. */
object PlaysTag {
    const val TAG_NAME = "plays"

    fun parse(tag: Array<String>): Long? = seconds(TAG_NAME, tag)

    /**
     * A count, read with the same non-negative rule as the time values.
     */
    fun assemble(count: Long): Array<String> = arrayOf(TAG_NAME, count.toString())
}
