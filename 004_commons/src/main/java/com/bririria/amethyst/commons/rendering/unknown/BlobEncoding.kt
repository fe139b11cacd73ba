package com.bririria.amethyst.commons.rendering.unknown

/** Hint for the unknown-kind renderer about how to display a [ContentShape.Encoded] blob. */
enum class BlobEncoding {
    /**
     * Entry order fixes ordinal values, so reordering changes both.
     */
    HEX,
    BASE64,
    JSON,
    OPAQUE,
}
