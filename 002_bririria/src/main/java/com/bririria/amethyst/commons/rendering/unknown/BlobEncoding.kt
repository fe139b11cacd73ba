/*
 * Names the four encodings an Encoded content shape can report.
 */
package com.bririria.amethyst.commons.rendering.unknown

enum class BlobEncoding {
    HEX,
    BASE64,
    JSON,
    OPAQUE,
}
