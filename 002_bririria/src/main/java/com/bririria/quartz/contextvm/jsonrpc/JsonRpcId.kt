/*
 * Keeps a JSON-RPC id as the text or integer it arrived as, so toJson writes it back in the same
 * JSON type.
 */
package com.bririria.quartz.contextvm.jsonrpc

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A JSON-RPC 2.0 request id: a string or a number, echoed unchanged in the reply. */
sealed interface JsonRpcId {
    /**
     * Writes a string id as a JSON string and a number id as a JSON number.
     */
    fun toJson(): JsonElement

    data class Text(
        val value: String,
    ) : JsonRpcId {
        override fun toJson(): JsonElement = JsonPrimitive(value)
    }

    data class Number(
        val value: Long,
    ) : JsonRpcId {
        override fun toJson(): JsonElement = JsonPrimitive(value)
    }

    companion object {
        /** The id in [element], or null when it is neither a string nor an integer. */
        fun parse(element: JsonElement?): JsonRpcId? {
            val primitive = element as? JsonPrimitive ?: return null
            if (primitive.isString) return Text(primitive.content)
            // A non-string primitive becomes a Number only if it is an integer that fits in a
            // Long. So 1.5, true and JSON null all give null.
            return primitive.longOrNull?.let(::Number)
        }
    }
}
