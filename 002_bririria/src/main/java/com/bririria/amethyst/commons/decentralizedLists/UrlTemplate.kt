package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

/**
 * A resolved URL-template: its `id` (the event id the `link` tag's first value
 * pins; the resolution key), human `name` (rendering label — from the `name` tag,
 * or the HTTPS host if absent), and the URI-Template string.
 */
@Immutable
data class UrlTemplate(
    val id: String,
    val name: String,
    val template: String,
)
