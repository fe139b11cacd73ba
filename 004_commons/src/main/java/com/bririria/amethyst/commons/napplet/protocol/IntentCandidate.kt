package com.bririria.amethyst.commons.napplet.protocol

/** One app that can answer an intent. */
data class IntentCandidate(
    val id: String,
    val title: String?,
    val contracts: List<IntentContract>,
    val isDefault: Boolean,
)
