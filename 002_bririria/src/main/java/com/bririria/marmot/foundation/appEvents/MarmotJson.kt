/*
 * parseObject lets kotlinx Json build the object, which keeps one value per key. It then scans the
 * raw text again to find top-level keys written more than once. The scan relies on valid JSON, so
 * parseToJsonElement must run first and throw on malformed input before topLevelKeys is reached.
 */
package com.bririria.marmot.foundation.appEvents

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON of Marmot app events, read strictly: repeated keys are kept visible instead of the last one winning. */
object MarmotJson {
    /** A parsed top-level object: its [keys], the keys given more than once, and each key's (last) value. */
    class ParsedObject(
        private val obj: JsonObject,
        val duplicateKeys: Set<String>,
    ) {
        val keys: Set<String> get() = obj.keys

        fun element(key: String): JsonElement? = obj[key]
    }

    /** Throws [IllegalArgumentException] when [json] is not one JSON object (and SerializationException when malformed). */
    fun parseObject(json: String): ParsedObject {
        val obj = Json.parseToJsonElement(json) as? JsonObject ?: throw IllegalArgumentException("not a JSON object")
        // For {"a":1,"b":{"a":2},"a":3}, the key list is a, b, a, so duplicateKeys is {a}. The
        // nested a is at depth 2 and is not listed.
        return ParsedObject(obj, topLevelKeys(json).groupingBy { it }.eachCount().filterValues { it > 1 }.keys)
    }

    /** The keys of the outer object of valid JSON [json], in order, repeats included. */
    private fun topLevelKeys(json: String): List<String> {
        val keys = ArrayList<String>()
        var depth = 0
        var i = 0
        var expectKey = false
        while (i < json.length) {
            when (val c = json[i]) {
                '{', '[' -> {
                    // Keys are expected only on entering the outer object, never inside arrays or
                    // nested objects.
                    depth++
                    expectKey = depth == 1 && c == '{'
                }
                '}', ']' -> depth--
                ',' -> if (depth == 1) expectKey = true
                '"' -> {
                    // Skips a whole string; an escape advances two characters, so \" does not end
                    // it.
                    val start = i + 1
                    i++
                    while (json[i] != '"') i += if (json[i] == '\\') 2 else 1
                    if (depth == 1 && expectKey) keys.add((Json.parseToJsonElement(json.substring(start - 1, i + 1)) as JsonPrimitive).content)
                    // The next string is a value until a comma at depth 1 sets this again.
                    expectKey = false
                }
            }
            i++
        }
        return keys
    }
}
