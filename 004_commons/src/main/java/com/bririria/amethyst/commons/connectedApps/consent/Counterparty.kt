/*
 * Helpers for consent prompts: a readable label for a pubkey, and a field-by-field comparison of a
 * proposed profile event's content against the current one. Profile JSON is flattened to string
 * values. Each ProfileField reads the first non-blank value among its known keys, so aliases such
 * as lud16 and lud06 count as one field.
 */
package com.bririria.amethyst.commons.connectedApps.consent

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** How a prompt names the person with this pubkey: their profile name, else a short npub. */
fun String.counterpartyLabel(): String =
    LocalCache.getUserIfExists(this)?.info?.bestName()
        ?: runCatching { NPub.create(this).let { it.take(10) + "…" + it.takeLast(4) } }.getOrDefault(take(8))

/**
 * The first key with a non-blank value wins, so display_name is read before displayName.
 */
private fun ProfileField.keys(): List<String> =
    when (this) {
        ProfileField.NAME -> listOf("name")
        ProfileField.DISPLAY_NAME -> listOf("display_name", "displayName")
        ProfileField.PICTURE -> listOf("picture")
        ProfileField.BANNER -> listOf("banner")
        ProfileField.ABOUT -> listOf("about")
        ProfileField.WEBSITE -> listOf("website")
        ProfileField.NIP05 -> listOf("nip05")
        ProfileField.LIGHTNING -> listOf("lud16", "lud06")
    }

/**
 * Content that is not a JSON object, or does not parse, yields null. Nested values keep their JSON
 * text as the string.
 */
private fun fieldsOf(json: String): Map<String, String>? =
    runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }

/**
 * What signing a kind-0 event of [content] changes against [current]: the fields it sets to
 * something new, the fields it drops, and whether it drops anything at all (any key, named or
 * not). Null when [content] is not a JSON object.
 */
fun profileFieldChanges(
    current: MetadataEvent,
    tags: Array<Array<String>>,
    content: String,
): ProfileFieldChanges? {
    // Unparsable current content counts as an empty profile, but unparsable new content gives
    // null.
    val after = fieldsOf(content) ?: return null
    val before = fieldsOf(current.content).orEmpty()
    fun value(map: Map<String, String>, field: ProfileField) = field.keys().firstNotNullOfOrNull { k -> map[k]?.takeIf { it.isNotBlank() } }
    // A field set to the value it already had, even under another of its keys, is not reported.
    val changed = ProfileField.entries.filter { value(after, it) != null && value(after, it) != value(before, it) }
    val removed = ProfileField.entries.filter { value(before, it) != null && value(after, it) == null }
    // Compares raw keys, including ones no ProfileField names. Moving a value from lud06 to lud16
    // still counts as dropping data.
    val removesData = before.any { (k, v) -> v.isNotBlank() && after[k].isNullOrBlank() }
    return ProfileFieldChanges(changed, removed, removesData)
}
