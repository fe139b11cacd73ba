package com.bririria.amethyst.commons.napplet.protocol

/**
 * The convention "a/b/c" gives the action "b/c". The params default to an empty list.
 */
data class IntentContract(
    val convention: String,
    val params: List<String> = emptyList(),
) {
    /** The segment after the first `/` in [convention], or the whole convention if it has none. */
    val action: String get() = convention.substringAfter('/')
}
