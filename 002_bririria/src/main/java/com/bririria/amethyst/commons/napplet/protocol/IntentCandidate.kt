/*
 * Describes one intent candidate, with the contracts it declares.
 */
package com.bririria.amethyst.commons.napplet.protocol

data class IntentCandidate(
    val id: String,
    val title: String?,
    val contracts: List<IntentContract>,
    val isDefault: Boolean,
)
