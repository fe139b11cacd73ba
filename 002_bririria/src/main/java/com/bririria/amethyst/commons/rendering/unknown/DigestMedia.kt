/*
 * Media item keyed by url; mimeType, alt, dimensions and blurhash may be null.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable

@Immutable
data class DigestMedia(
    val url: String,
    val mimeType: String?,
    val alt: String?,
    val dimensions: String?,
    val blurhash: String?,
)
