package com.bririria.amethyst.commons.rendering.unknown

/** Compact summary of one `p` tag — person reference. */
data class DigestPerson(
    val pubKey: String,
    /** Optional role string of the reference. */
    val role: String?,
)
