/*
 * Key and string value listed by a Json shape, plus a nested flag.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable

@Immutable
data class JsonField(
    val key: String,
    val value: String,
    val nested: Boolean,
)
