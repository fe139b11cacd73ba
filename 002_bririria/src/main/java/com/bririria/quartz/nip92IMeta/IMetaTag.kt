/*
 * Turns `imeta` tags into a url and a map of their other entries, which imetas() collects over all
 * of an event's tags.
 */
package com.bririria.quartz.nip92IMeta

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event

/**
 * One `imeta` tag (NIP-92): media metadata as `key value` entries, the `url` entry required. A
 * key may repeat (e.g. several `fallback` urls), so each key holds its values in order.
 */
@Immutable
data class IMetaTag(
    val url: String,
    val properties: Map<String, List<String>>,
) {
    companion object {
        const val TAG_NAME = "imeta"

        fun parse(tag: Array<String>): IMetaTag? {
            if (tag.isEmpty() || tag[0] != TAG_NAME) return null
            val properties = LinkedHashMap<String, MutableList<String>>()
            // Each entry splits at its first space: `dim 640x480` gives key `dim` and value
            // `640x480`; entries with no space or a leading space are skipped, and so are values
            // that are empty after trimming.
            for (entry in tag.drop(1)) {
                val cut = entry.indexOf(' ')
                if (cut <= 0) continue
                val value = entry.substring(cut + 1).trim()
                if (value.isNotEmpty()) properties.getOrPut(entry.substring(0, cut)) { mutableListOf() }.add(value)
            }
            // The first `url` value becomes the field and the `url` key leaves the map; without
            // one the whole tag is rejected.
            val url = properties.remove("url")?.firstOrNull() ?: return null
            return IMetaTag(url, properties)
        }
    }
}

/** The event's `imeta` tags that name a url, in tag order. */
fun Event.imetas(): List<IMetaTag> = tags.mapNotNull(IMetaTag::parse)
