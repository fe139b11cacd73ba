/*
 * Parses a JSON string into a tree and writes it back with kotlinx.serialization's pretty-print
 * layout. Malformed input throws from the parse.
 */
package com.bririria.quartz.nip01Core.kite

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Re-indents compact JSON for people to read. */
object KitePretty {
    private val pretty = Json { prettyPrint = true }

    fun format(json: String): String = pretty.encodeToString(JsonElement.serializer(), pretty.parseToJsonElement(json))
}
