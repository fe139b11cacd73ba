package com.bririria.amethyst.commons.rendering.unknown

/** One tag from the event: its name and the remaining parts. */
data class RawTag(
    val name: String,
    val values: List<String>,
)
