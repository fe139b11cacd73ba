/*
 * Builds tiny GIFs in memory and checks that GifPlayer reads their frame count, the duration of
 * each frame and the pixel colours.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import kotlin.test.Test
import kotlin.test.assertEquals

class GifPlayerTest {
    /** A 1x1 GIF89a, red and blue in its colour table, looping, one frame per (colour index, delay in 1/100 s). */
    private fun gif(vararg frames: Pair<Int, Int>): ByteArray {
        // Kept as Ints so that values above 127 can be written plainly. They become signed bytes
        // when the array is built.
        val out = mutableListOf<Int>()
        out += "GIF89a".map { it.code }
        out += listOf(1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0xFF)
        out += listOf(0x21, 0xFF, 11) + "NETSCAPE2.0".map { it.code } + listOf(3, 1, 0, 0, 0)
        for ((index, delay) in frames) {
            // The delay is written low byte first: 300 gives 44, then 1.
            out += listOf(0x21, 0xF9, 4, 0, delay and 0xFF, delay shr 8, 0, 0)
            out += listOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0)
            // LZW, minimum code size 2: clear (4), the pixel's index, end (5), in 3-bit codes.
            out += listOf(2, 2, 0x44 or (index shl 3), 0x01, 0)
        }
        out += 0x3B
        return ByteArray(out.size) { out[it].toByte() }
    }

    @Test
    fun framesPlayInOrderForTheirDelays() {
        // use closes the player once the checks end.
        GifPlayer(gif(0 to 5, 1 to 1, 0 to 30)).use { player ->
            assertEquals(3, player.frameCount)
            // 50 ms and 300 ms as given; 10 ms is shorter than a frame may be, and shows for 100 ms.
            assertEquals(listOf(50L, 100L, 300L), (0 until 3).map(player::duration))
            // Colour index 0 is red and 1 is blue, following the order of the colour table.
            assertEquals(Color.Red, player.decode(0).toPixelMap()[0, 0])
            assertEquals(Color.Blue, player.decode(1).toPixelMap()[0, 0])
            assertEquals(Color.Red, player.decode(2).toPixelMap()[0, 0])
        }
    }
}
