package com.bririria.amethyst.commons.rendering.unknown

/** Compact summary of one event reference tag. */
data class DigestEventRef(
    val id: String,
    val relay: String?,
    val marker: String?,
    /** True when the reference is a quote. */
    val isQuote: Boolean,
)
