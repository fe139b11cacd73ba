/*
 * Holds ARGB pixels, stored row by row, together with their size, so they can be encoded as a
 * BlurHash string with 4 × 3 components. Both create and the constructor keep the given array
 * itself.
 */
package com.bririria.amethyst.commons.blurhash

import io.trbl.blurhash.BlurHash

/** An image in memory: [width] × [height] ARGB [pixels], row by row. */
class PlatformImage(
    val pixels: IntArray,
    val width: Int,
    val height: Int,
) {
    companion object {
        fun create(
            argb: IntArray,
            width: Int,
            height: Int,
        ) = PlatformImage(argb, width, height)
    }
}

/** The image's BlurHash, with 4 × 3 components. */
fun PlatformImage.toBlurhash(): String = BlurHash.encode(pixels, width, height, 4, 3)
