package com.bririria.amethyst.commons.devtools

/** One decoded part of a NIP-19 value: which [field] it is and its text. */
data class Nip19Row(
    val field: Nip19Field,
    val value: String,
)
