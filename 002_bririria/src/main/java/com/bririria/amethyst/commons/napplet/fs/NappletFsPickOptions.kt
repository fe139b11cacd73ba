package com.bririria.amethyst.commons.napplet.fs

/** Picker hints. */
data class NappletFsPickOptions(
    val permissions: List<String>? = null,
    val accept: List<NappletFsAccept> = emptyList(),
    val suggestedName: String? = null,
    val description: String? = null,
)
