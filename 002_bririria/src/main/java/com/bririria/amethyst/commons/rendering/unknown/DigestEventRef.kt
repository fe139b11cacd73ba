/*
 * Event reference by id with nullable relay and marker, plus a quote flag.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable

@Immutable
data class DigestEventRef(
    val id: String,
    val relay: String?,
    val marker: String?,
    val isQuote: Boolean,
)
