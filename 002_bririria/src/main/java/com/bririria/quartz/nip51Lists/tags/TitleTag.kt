/*
 * Builds and reads NIP-51 `title` tags, and parse returns the value even when it is empty.
 */
package com.bririria.quartz.nip51Lists.tags

/** `["title", text]`: a list's display title (NIP-51). */
object TitleTag {
    const val TAG_NAME = "title"

    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(title: String): Array<String> = arrayOf(TAG_NAME, title)
}
