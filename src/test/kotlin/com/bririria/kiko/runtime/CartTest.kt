/*
 * Runs the demo cartridge and a small inline cart on FantasyConsole, checking rendered pixels,
 * buttons, the pause menu, audio, saved data and error reports. demoCartPng packs the demo cart
 * into a PNG so that the PNG loading path is used. The host keeps saved data in a map that
 * outlives one console, so a second console can read what the first one saved. Each test steps
 * frames and then samples single pixels of a fresh render.
 */
package com.bririria.kiko.runtime

import com.bririria.amethyst.commons.service.image.encodeArgbAsPng
import com.bririria.kiko.cart.Cart
import com.bririria.kiko.cart.CartFormatException
import com.bririria.kiko.cart.CartLoader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The demo cart (src/test/resources/kiko/demo.p8) as a PNG cartridge: each byte in the low bits of a pixel. */
fun demoCartPng(): ByteArray {
    val cart = CartLoader.load(CartTest::class.java.getResource("/kiko/demo.p8")!!.readBytes())
    // The rom is followed by the code characters, one byte each, in a zero-filled buffer of 0x8000
    // - 0x4300 bytes, which the code must fit.
    val data = cart.rom + ByteArray(0x8000 - 0x4300).also { code -> cart.code.forEachIndexed { i, c -> code[i] = c.code.toByte() } }
    // 160 x 205 = 32800 pixels cover the 0x8000 bytes, and the extra pixels carry zero. Each byte
    // is split into four two-bit pieces in the low bits of A, R, G and B, below fixed high bits;
    // for b = 0xB4 that gives A 0xFE, R 0x83, G 0x41 and B 0xC0.
    val pixels = IntArray(160 * 205) { i ->
        val b = if (i < data.size) data[i].toInt() and 0xFF else 0
        (0xFC or (b shr 6 and 3)) shl 24 or ((0x80 or (b shr 4 and 3)) shl 16) or ((0x40 or (b shr 2 and 3)) shl 8) or (0xC0 or (b and 3))
    }
    return encodeArgbAsPng(pixels, 160, 205)
}

class CartTest {
    /**
     * Outlives each console within a test, so a later console sees the earlier one's saves.
     */
    private val saved = HashMap<String, IntArray>()
    private val host = object : ConsoleHost {
        override fun loadCartData(id: String) = saved[id]

        override fun saveCartData(id: String, values: IntArray) {
            saved[id] = values
        }
    }

    /**
     * Renders the whole 128 x 128 frame to sample one pixel, stored row by row.
     */
    private fun FantasyConsole.pixel(x: Int, y: Int) = IntArray(128 * 128).also { render(it) }[y * 128 + x]

    /**
     * Holds the mask on player 0 for the given frames, then releases it and steps once more so the
     * release is seen before the next press.
     */
    private fun FantasyConsole.press(mask: Int, frames: Int = 1) {
        setButtons(0, mask)
        repeat(frames) { step() }
        setButtons(0, 0)
        step()
    }

    @Test
    fun aPngCartridgeLoadsAndStepsToAKnownFrame() {
        val game = FantasyConsole(CartLoader.load(demoCartPng()), host)
        game.step()
        assertEquals(FantasyConsole.State.RUNNING, game.state, game.error)
        assertEquals(Graphics.rgbOf(1), game.pixel(0, 127))
        // The sprite's face (colour 10) at x = 60, its eyes (the background) at 62, 62.
        assertEquals(Graphics.rgbOf(10), game.pixel(61, 61))
        assertEquals(Graphics.rgbOf(1), game.pixel(62, 62))

        // Right for five frames moves the sprite 10 pixels.
        game.press(2, frames = 5)
        // At two pixels per frame the face has left x = 61, which now shows background, and covers
        // x = 71.
        assertEquals(Graphics.rgbOf(1), game.pixel(61, 61))
        assertEquals(Graphics.rgbOf(10), game.pixel(71, 61))

        // O scores, plays the sound and keeps the best score in the cart data.
        game.press(0x10)
        // The best score of 1 is stored in slot 0 of "kiko_demo" as 0x10000.
        assertEquals(0x10000, saved.getValue("kiko_demo")[0])
        assertTrue(game.audioSamples > 0 && game.audioBuffer.take(game.audioSamples).any { it != 0f })
        // "score 1" in white at the top left.
        assertEquals(Graphics.rgbOf(7), game.pixel(3, 2))

        // A new run of the cart reads the best score back.
        val again = FantasyConsole(CartLoader.load(demoCartPng()), host)
        again.step()
        // The second console loads the saved data through the same host, so the best-score text at
        // the top shows colour 10 at x = 91.
        assertEquals(Graphics.rgbOf(10), again.pixel(70 + 5 * 4 + 1, 2))
    }

    @Test
    fun pauseOpensTheMenuAndContinueResumes() {
        val game = FantasyConsole(CartLoader.load(demoCartPng()), host)
        game.step()
        // 0x40 opens the pause menu.
        game.press(0x40)
        assertTrue(game.isPaused)
        // The game is frozen: right does not move the sprite while the menu is open.
        game.press(2, frames = 3)
        // Down to the cart's own item ("clear best"), then up and confirm Continue.
        game.press(8)
        game.press(4)
        game.press(0x10)
        assertFalse(game.isPaused)
        game.step()
        // The face is still at x = 61 after three frames of right, so input went to the menu while
        // the game was paused.
        assertEquals(Graphics.rgbOf(10), game.pixel(61, 61))
    }

    @Test
    fun runtimeErrorsStopTheCartWithTheirLine() {
        // A blank 0x4300-byte rom with inline code; the first step runs _update, which calls the
        // undefined boom.
        val game = FantasyConsole(Cart(ByteArray(0x4300), "x = 1\nfunction _update() boom() end"), host)
        game.step()
        assertEquals(FantasyConsole.State.ERROR, game.state)
        // Only the first line of the error text is compared.
        assertEquals("runtime error line 2: attempt to call a nil value (global 'boom')", game.error!!.lines().first())
    }

    @Test
    fun aPlainPictureIsNoCartridge() {
        assertFailsWith<CartFormatException> { CartLoader.load(encodeArgbAsPng(IntArray(16) { -1 }, 4, 4)) }
        assertFailsWith<CartFormatException> { CartLoader.load("hello".toByteArray()) }
    }
}
