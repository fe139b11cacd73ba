package com.bririria.amethyst.commons.rendering.unknown

/** Detected encryption scheme for [ContentShape.Encrypted]. */
enum class EncryptionScheme {
    /**
     * Entry order fixes ordinal values, so reordering changes both.
     */
    NIP04,
    NIP44,
}
