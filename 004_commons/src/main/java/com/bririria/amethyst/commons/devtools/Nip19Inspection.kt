package com.bririria.amethyst.commons.devtools

import kotlinx.collections.immutable.ImmutableList

/**
 * The state of the NIP-19 inspector after a user-entered bech32 string
 * is parsed.
 */
sealed interface Nip19Inspection {
    /**
     * The input parsed as a known NIP-19 prefix. [rows] describes the
     * decoded structure; [encodings] is the same data re-encoded back
     * into bech32 / hex so the user can copy any of them. [isSecret]
     * marks input that holds a secret.
     */
    data class Decoded(
        val prefix: String,
        val rows: ImmutableList<Nip19Row>,
        val encodings: ImmutableList<Nip19Encoding>,
        val isSecret: Boolean = false,
    ) : Nip19Inspection

    /**
     * Raw hex value typed without a NIP-19 prefix, with its
     * available encodings.
     */
    data class RawHex(
        val hex: String,
        val encodings: ImmutableList<Nip19Encoding>,
    ) : Nip19Inspection

    /**
     * Input was non-blank but failed parsing. No row list is carried,
     * so partial state cannot leak.
     */
    data object Invalid : Nip19Inspection

    /** Input was blank / never typed. */
    data object Empty : Nip19Inspection
}
