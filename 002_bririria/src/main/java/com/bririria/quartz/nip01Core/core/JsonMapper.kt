/*
 * Holds the shared Json settings and turns a parsed event object into a typed Event: the fields
 * are pulled out one by one and handed to EventFactory.create, which picks the class by kind.
 */
package com.bririria.quartz.nip01Core.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The shared JSON settings, and reading events out of parsed JSON.
 */
object JsonMapper {
    /** Lenient on input (unknown keys are ignored), plain on output. */
    val jsonInstance: Json =
        Json {
            // With this setting, extra keys that NIP-01 does not define are skipped whenever this
            // instance decodes into a class.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

    /** Reads a NIP-01 event object; a missing or mistyped field throws. */
    fun toEvent(obj: JsonObject): Event =
        EventFactory.create(
            id = obj.string("id"),
            pubKey = obj.string("pubkey"),
            createdAt = obj.getValue("created_at").jsonPrimitive.long,
            kind = obj.getValue("kind").jsonPrimitive.long.toInt(),
            tags = toTagArray(obj["tags"] ?: JsonArray(emptyList())),
            content = obj.string("content"),
            sig = obj.string("sig"),
        )

    /**
     * Each tag must be an array of primitives. jsonPrimitive.content turns numbers into their
     * text, so ["n", 5] becomes ["n", "5"], while a nested array or object throws.
     */
    fun toTagArray(element: JsonElement): TagArray =
        element.jsonArray
            .map { tag -> tag.jsonArray.map { it.jsonPrimitive.content }.toTypedArray() }
            .toTypedArray()

    private fun JsonObject.string(name: String): String {
        // A number or null in a string field fails the require, so {"id": 5} throws
        // IllegalArgumentException instead of yielding "5". A missing key throws earlier, from
        // getValue.
        val value = getValue(name) as? JsonPrimitive
        require(value != null && value.isString) { "event field '$name' is not a string" }
        return value.content
    }
}
