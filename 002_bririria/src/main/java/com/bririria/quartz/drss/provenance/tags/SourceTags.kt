/*
 * Parse and build the two text tags that say where a feed was found.
 */
package com.bririria.quartz.drss.provenance.tags

/** `["source", text]`: where a feed was found. */
object SourceTag {
    const val TAG_NAME = "source"

    /**
     * Returns the value as is, even when it is empty; null only for another name or a missing
     * value.
     */
    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(source: String): Array<String> = arrayOf(TAG_NAME, source)
}

/** `["source-type", type]`: what kind of place the source is. */
object SourceTypeTag {
    const val TAG_NAME = "source-type"

    /**
     * The same rule as SourceTag, under the "source-type" name.
     */
    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(type: String): Array<String> = arrayOf(TAG_NAME, type)
}
