package com.bririria.amethyst.commons.rendering.unknown

/** Compact summary of one media attachment. */
data class DigestMedia(
    val url: String,
    val mimeType: String?,
    val alt: String?,
    /** Formatted width × height. Null if absent. */
    val dimensions: String?,
    /** Blurhash string, if present. */
    val blurhash: String?,
)
