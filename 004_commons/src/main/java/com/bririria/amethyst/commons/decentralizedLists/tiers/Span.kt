package com.bririria.amethyst.commons.decentralizedLists.tiers

/**
 * A single open→close span.
 */
data class Span(
    val open: Int,
    val close: Int,
)
