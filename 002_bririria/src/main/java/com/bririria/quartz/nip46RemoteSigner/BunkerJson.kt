/*
 * Turns raw NIP-46 JSON into a BunkerRequest or a BunkerResponse. Both parsers share read, which
 * yields the top-level object or null, and text, which accepts only JSON string values, so a
 * numeric id makes the whole message null.
 */
package com.bririria.quartz.nip46RemoteSigner

import com.bririria.quartz.nip01Core.core.JsonMapper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads NIP-46 request and response JSON; malformed input gives null. */
object BunkerJson {
    fun parseRequest(json: String): BunkerRequest? =
        read(json)?.let { obj ->
            val id = obj.text("id") ?: return null
            val method = obj.text("method") ?: return null
            // Params must be an array of primitives. An object or a nested array inside it, or a
            // params that is not an array, throws and gives null. Numbers and booleans become
            // their text, so [1, true] reads as "1", "true".
            val params = try { (obj["params"]?.jsonArray ?: emptyList()).map { it.jsonPrimitive.content }.toTypedArray() } catch (e: IllegalArgumentException) { return null }
            BunkerRequest(id, method, params)
        }

    fun parseResponse(json: String): BunkerResponse? =
        read(json)?.let { obj ->
            val id = obj.text("id") ?: return null
            BunkerResponse(id, obj.text("result"), obj.text("error"))
        }

    private fun read(json: String): JsonObject? =
        try {
            JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject
        } catch (e: Exception) {
            null
        }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
