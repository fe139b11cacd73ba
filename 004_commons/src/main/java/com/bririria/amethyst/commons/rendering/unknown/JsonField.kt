package com.bririria.amethyst.commons.rendering.unknown

/**
 * One top-level key/value pair flattened from a JSON `content` blob.
 * [nested] marks values that are themselves structures.
 */
data class JsonField(
    val key: String,
    val value: String,
    val nested: Boolean,
)
