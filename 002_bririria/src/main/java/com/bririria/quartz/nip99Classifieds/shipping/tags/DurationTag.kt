/*
 * Holds a shipping time range as parse reads it from a `duration` tag.
 */
package com.bririria.quartz.nip99Classifieds.shipping.tags

/** The `duration` tag of a shipping option: [min] and [max] as given, and the [unit] (`H`, `D` or `W`). */
class DurationTag(
    val min: String?,
    val max: String?,
    val unit: String,
) {
    companion object {
        const val TAG_NAME = "duration"

        /**
         * Needs four elements; blank bounds become null, and the unit is kept as given.
         */
        fun parse(tag: Array<String>): DurationTag? =
            if (tag.size > 3 && tag[0] == TAG_NAME) DurationTag(tag[1].ifBlank { null }, tag[2].ifBlank { null }, tag[3]) else null
    }
}
