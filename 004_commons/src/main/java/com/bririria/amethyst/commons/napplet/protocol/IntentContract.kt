package com.bririria.amethyst.commons.napplet.protocol

/** One `(convention, params)` contract a candidate provides. */
data class IntentContract(
    val convention: String,
    val params: List<String> = emptyList(),
) {
    /** The contract action: the convention's sub-facet (`android/image-pick` -> `image-pick`). */
    val action: String
        get() = convention.substringAfter('/')
}
