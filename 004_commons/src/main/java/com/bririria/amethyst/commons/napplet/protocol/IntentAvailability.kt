package com.bririria.amethyst.commons.napplet.protocol

/** The candidates found for an intent archetype (possibly empty). */
data class IntentAvailability(
    val archetype: String,
    val candidates: List<IntentCandidate>,
)
