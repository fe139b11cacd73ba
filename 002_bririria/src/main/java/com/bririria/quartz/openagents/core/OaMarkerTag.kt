package com.bririria.quartz.openagents.core

/** `["t", marker]`: the record-type marker of an OpenAgents event, such as `oa:ext:listing:v1`. */
object OaMarkerTag {
    const val TAG_NAME = "t"

    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(marker: String): Array<String> = arrayOf(TAG_NAME, marker)
}

/** The distinct markers in [tags] that start with [prefix], in tag order. */
fun oaMarkersWith(
    tags: Array<Array<String>>,
    prefix: String,
): List<String> = tags.mapNotNull { OaMarkerTag.parse(it)?.takeIf { marker -> marker.startsWith(prefix) } }.distinct()
