package com.bririria.amethyst.commons.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** [text] as a JSON object, or null when it is not one. */
fun parseJsonObjectOrNull(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

/** This object with [key] set to the string [value]. */
fun JsonObject.withString(
    key: String,
    value: String,
): JsonObject = JsonObject(this + (key to JsonPrimitive(value)))
