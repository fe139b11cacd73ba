/*
 * Reads and writes `d` tags; the first `d` tag wins, and an empty value is accepted as it is.
 */
package com.bririria.quartz.nip01Core.tags.dTag

import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** The `d` tag: the identifier that, with kind and author, addresses an addressable event. */
object DTag {
    const val TAG_NAME = "d"

    /**
     * Any elements after the value are ignored.
     */
    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(value: String): Array<String> = arrayOf(TAG_NAME, value)
}

/** The event's `d` value; an event without one has the empty identifier. */
fun TagArray.dTag(): String = firstNotNullOfOrNull(DTag::parse) ?: ""

fun <T> TagArrayBuilder<T>.dTag(value: String) = addUnique(DTag.assemble(value))
