package com.bririria.amethyst.commons.napplet.fs

/**
 * Caller-requested options for a `pick`. All fields are advisory.
 */
data class NappletFsPickOptions(
    val permissions: List<String>? = null,
    val accept: List<NappletFsAccept> = emptyList(),
    val suggestedName: String? = null,
    val description: String? = null,
)
