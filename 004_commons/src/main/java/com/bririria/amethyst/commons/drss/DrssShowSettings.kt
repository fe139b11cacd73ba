package com.bririria.amethyst.commons.drss

import androidx.collection.LruCache
import com.bririria.quartz.drss.show.DrssShowEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The DRSS channel settings — the JSON in a show channel's `content`:
 * display metadata plus its schedule, distribution links and
 * episode-retention window.
 *
 * Tolerant: unknown keys and unparseable content degrade to empty values.
 * [edit] rewrites only the editable fields while preserving unknown keys.
 *
 * [parse] is a pure parser; [of] adds memoization, as it is queried with the
 * same show event repeatedly.
 */
data class DrssShowSettings(
    /** Display name. */
    val name: String? = null,
    /** Logo/cover URL. */
    val picture: String? = null,
    val language: String? = null,
    val voice: String? = null,
    val tags: List<String> = emptyList(),
    val products: List<String> = emptyList(),
    /** The air schedule. */
    val schedule: List<DrssShowSlot> = emptyList(),
    /** How many hours of published episodes are kept; `null` = no retention window set. */
    val retentionHours: Int? = null,
) {
    companion object {
        /** Shared lenient JSON machinery — used by [parse] and [edit]. */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Holds at most 64 entries, keyed by event id alone; a different content under the same id
         * would still return the cached result.
         */
        private val cache = LruCache<String, DrssShowSettings>(64)

        /** Memoized [parse], keyed by the show event id. */
        fun of(show: DrssShowEvent): DrssShowSettings = cache[show.id] ?: parse(show.content).also { cache.put(show.id, it) }

        /** Tolerantly parse a channel `content`; unknown keys ignored, bad content → empty. */
        fun parse(content: String): DrssShowSettings {
            if (content.isBlank()) return DrssShowSettings()
            // Valid JSON that is not an object, such as an array or a bare string, yields empty
            // settings just like a parse error.
            val root = runCatching { json.parseToJsonElement(content) }.getOrNull() as? JsonObject ?: return DrssShowSettings()
            return DrssShowSettings(
                name = root.text("name"),
                picture =
                    root.text("picture")?.takeIf { p ->
                        p.startsWith("https://") || p.startsWith("http://") // only http(s) URLs
                    },
                language = root.text("language"),
                voice = root.text("voice"),
                tags = root.texts("tags"),
                products = root.texts("products"),
                schedule =
                    (root["schedule"] as? JsonArray)?.mapNotNull { entry ->
                        val slot = entry as? JsonObject ?: return@mapNotNull null
                        // A slot without a string `time` is dropped entirely; a blank `time`
                        // written by [edit] is dropped here on the next parse.
                        val time = slot.text("time") ?: return@mapNotNull null
                        DrssShowSlot(time = time, zone = slot.text("zone"), part = slot.text("part"))
                    } ?: emptyList(),
                retentionHours = root.text("episode_retention")?.let { hours(it) },
            )
        }

        private fun JsonObject.text(key: String): String? {
            val prim = this[key] as? JsonPrimitive ?: return null
            // Numbers and booleans are rejected, so `"episode_retention": 36` reads as no
            // retention.
            if (!prim.isString) return null
            return prim.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
        }

        private fun JsonObject.texts(key: String): List<String> =
            (this[key] as? JsonArray)?.mapNotNull { ((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull)?.trim()?.takeIf { s -> s.isNotBlank() } } ?: emptyList()

        /**
         * Rewrite the settings from the editable fields, preserving unknown keys
         * that the UI doesn't surface. Empty optional fields drop their key;
         * `schedule` is rebuilt from the given rows, each keeping the unknown
         * fields of the prior entry at the same index;
         * `episode_retention` is written as hours (`36h`) or removed when not positive.
         */
        fun edit(
            content: String,
            name: String,
            language: String?,
            voice: String?,
            tags: List<String>,
            products: List<String>,
            schedule: List<DrssShowSlot>,
            retentionHours: Int?,
        ): String {
            // Content that is not a JSON object, including blank or unreadable text, is replaced
            // by an empty object, so none of it survives the edit.
            val root = runCatching { json.parseToJsonElement(content) }.getOrNull() as? JsonObject ?: JsonObject(emptyMap())
            // Snapshot schedule entries before rebuilding, so fields the editor does not
            // surface survive on their rows.
            val priorSlots = root["schedule"] as? JsonArray ?: JsonArray(emptyList())
            // Starts from a copy of every existing key so fields the editor ignores are written
            // back unchanged.
            val fields: MutableMap<String, JsonElement> = root.toMutableMap()

            fun putOrRemove(
                key: String,
                value: String?,
            ) {
                val v = value?.trim()
                if (v.isNullOrEmpty()) fields.remove(key) else fields[key] = JsonPrimitive(v)
            }
            // Even though `name` is non-null, a blank name removes the key.
            putOrRemove("name", name)
            putOrRemove("language", language)
            putOrRemove("voice", voice)

            fun DrssShowSlot.slotToJson(prior: JsonObject?): JsonObject {
                // Start from the prior entry so unknown per-slot fields are preserved.
                val slot = (prior ?: JsonObject(emptyMap())).toMutableMap()
                slot["time"] = JsonPrimitive(this.time.trim())
                val zone = this.zone?.trim()
                if (zone.isNullOrEmpty()) slot.remove("zone") else slot["zone"] = JsonPrimitive(zone)
                val part = this.part?.trim()
                if (part.isNullOrEmpty()) slot.remove("part") else slot["part"] = JsonPrimitive(part)
                return JsonObject(slot)
            }

            // Unlike the optional strings, tags and products are always written, as an empty array
            // when nothing remains after trimming.
            fields["tags"] = JsonArray(tags.map { it.trim() }.filter { it.isNotEmpty() }.map { JsonPrimitive(it) })
            fields["products"] = JsonArray(products.map { it.trim() }.filter { it.isNotEmpty() }.map { JsonPrimitive(it) })
            // Rows pair with prior entries by index only, so if row 0 is deleted, the old row 1's
            // unknown fields land on the new row 0.
            fields["schedule"] = JsonArray(schedule.mapIndexed { i, slot -> slot.slotToJson(priorSlots.getOrNull(i) as? JsonObject) })
            if (retentionHours != null && retentionHours > 0) {
                // For example, 36 is stored as "36h", which [hours] reads back as 36; 0 or -5
                // removes the key instead.
                fields["episode_retention"] = JsonPrimitive("${retentionHours}h")
            } else {
                fields.remove("episode_retention")
            }
            return JsonObject(fields).toString()
        }

        /** Parse an hours value like `"36h"` into whole hours; anything else or non-positive → `null`. */
        private fun hours(value: String): Int? =
            value
                .removeSuffix("h")
                .toIntOrNull()
                ?.takeIf { value.endsWith("h") && it > 0 }
    }
}
