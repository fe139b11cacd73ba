/*
 * Builds ThumbHashes from PlatformImage pixel arrays and checks their bytes. For a solid opaque
 * colour it checks the first five bytes and the total length. For a half-transparent portrait
 * image it checks the alpha flag, the missing landscape flag and the alpha value bits.
 */
package com.bririria.amethyst.commons.thumbhash

import com.bririria.amethyst.commons.blurhash.PlatformImage
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class ThumbHashTest {
    @Test
    fun headerCarriesTheAverageColourTheShapeAndWhetherThereIsAlpha() {
        // Opaque red, 540 × 432: luminance 1/3, yellow-blue 0.5, red-green 1; landscape, 6 luminance rows.
        val red = Base64.getDecoder().decode(PlatformImage.create(IntArray(540 * 432) { 0xFFFF0000.toInt() }, 540, 432).toThumbhash())
        // Kotlin bytes are signed, so each is masked with 0xFF before comparing.
        assertEquals(listOf(213, 251, 3, 6, 128), red.take(5).map { it.toInt() and 0xFF })
        // 26 luminance and 5 + 5 colour terms, two a byte.
        assertEquals(5 + 18, red.size)

        // Half transparent and portrait: the alpha flag, no landscape flag, and an alpha byte.
        val ghost = Base64.getDecoder().decode(PlatformImage.create(IntArray(20 * 40) { 0x80FFFFFF.toInt() }, 20, 40).toThumbhash())
        // The pixels are ARGB 0x80FFFFFF, about half-alpha white, on an image 20 wide by 40 high.
        assertEquals(1, (ghost[2].toInt() and 0xFF) shr 7)
        assertEquals(0, (ghost[4].toInt() and 0xFF) shr 7)
        // The low four bits of the sixth byte are compared with 8.
        assertEquals(8, (ghost[5].toInt() and 0x0F))
    }
}
