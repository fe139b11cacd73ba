/*
 * Pairs an archetype string with the intent candidates listed for it.
 */
package com.bririria.amethyst.commons.napplet.protocol

data class IntentAvailability(
    val archetype: String,
    val candidates: List<IntentCandidate>,
)
