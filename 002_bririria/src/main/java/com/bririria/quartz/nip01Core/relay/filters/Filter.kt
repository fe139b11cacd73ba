/*
 * Describes NIP-01 filters and tests events against them in memory. [Filter.fromJson] turns every
 * `#x` key into a tag entry, and [Filter.match] requires every set field to hold.
 */
package com.bririria.quartz.nip01Core.relay.filters

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import com.bririria.quartz.nip01Core.kite.KiteWriter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A NIP-01 subscription filter. Every field that is set must match; within a list, any value
 * matches. [tags] maps a tag name (`"p"`, written `#p` on the wire) to the values looked for.
 */
@Immutable
data class Filter(
    val ids: List<HexKey>? = null,
    val authors: List<HexKey>? = null,
    val kinds: List<Int>? = null,
    val tags: Map<String, List<String>>? = null,
    val since: Long? = null,
    val until: Long? = null,
    val limit: Int? = null,
    val search: String? = null,
) : OptimizedSerializable {
    /** Whether [event] passes this filter. [limit] plays no part; [search] is matched ignoring case. */
    fun match(event: Event): Boolean {
        // An empty list, unlike null, matches no event.
        if (ids != null && event.id !in ids) return false
        if (authors != null && event.pubKey !in authors) return false
        if (kinds != null && event.kind !in kinds) return false
        // Both bounds are inclusive: an event created exactly at [since] or [until] passes.
        if (since != null && event.createdAt < since) return false
        if (until != null && event.createdAt > until) return false
        if (search != null && !event.content.contains(search, ignoreCase = true)) return false
        // Only the first value of each tag is compared. With tags {"p": [a, b]}, an event tag
        // ["p", b, "x"] passes, while an event with no "p" tag whose first value is a or b fails.
        tags?.forEach { (name, values) ->
            if (event.tags.none { it.size >= 2 && it[0] == name && it[1] in values }) return false
        }
        return true
    }

    fun toJson(): String = KiteWriter.toJson(this)

    companion object {
        fun fromJson(json: String): Filter = fromJson(JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject)

        fun fromJson(obj: JsonObject): Filter {
            // Null when the key is absent. A value that is not an array throws.
            fun strings(name: String) = obj[name]?.jsonArray?.map { it.jsonPrimitive.content }
            // `"#p"` becomes tag name "p", and a bare `"#"` is skipped. A `#` key whose value is
            // missing or null throws.
            val tags =
                obj.keys
                    .filter { it.length >= 2 && it[0] == '#' }
                    .associate { it.substring(1) to strings(it)!! }
            return Filter(
                ids = strings("ids"),
                authors = strings("authors"),
                kinds = obj["kinds"]?.jsonArray?.map { it.jsonPrimitive.long.toInt() },
                tags = tags.ifEmpty { null },
                since = obj["since"]?.jsonPrimitive?.long,
                until = obj["until"]?.jsonPrimitive?.long,
                limit = obj["limit"]?.jsonPrimitive?.long?.toInt(),
                search = obj["search"]?.jsonPrimitive?.content,
            )
        }
    }
}
