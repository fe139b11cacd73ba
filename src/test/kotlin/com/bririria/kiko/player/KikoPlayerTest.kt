/*
 * Checks how KikoPlayer reports outcomes and how CartDetector recognises cartridges. Each player
 * gets a byte supplier, is started with resume, and its status flow is awaited until it settles on
 * something other than Loading or Playing; use closes it afterwards. The detector cases compare
 * the demo PNG with a plain picture and with a remote picture whose declared size rules it out.
 */
package com.bririria.kiko.player

import com.bririria.amethyst.commons.cartridges.CartDetector
import com.bririria.amethyst.commons.service.RoleBasedHttpClientBuilder
import com.bririria.amethyst.commons.service.image.encodeArgbAsPng
import com.bririria.kiko.runtime.demoCartPng
import com.bririria.quartz.nip94FileMetadata.tags.DimensionTag
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class KikoPlayerTest {
    /**
     * The header line and the __lua__ section marker are all this text cart holds, with the code
     * after them.
     */
    private fun textCart(code: String) = "pico-8 cartridge\n__lua__\n$code\n".toByteArray()

    private fun statusOf(player: KikoPlayer): KikoPlayer.Status = runBlocking {
        // The wait ends at the first status past loading and playing, and fails after 15 seconds.
        withTimeout(15_000) { player.status.first { it !is KikoPlayer.Status.Loading && it != KikoPlayer.Status.Playing } }
    }

    @Test
    fun aHungFrameIsStopped() {
        KikoPlayer({ textCart("function _draw() while true do end end") }).use { player ->
            player.maxFrame = 300.milliseconds
            player.resume()
            assertEquals(KikoPlayer.Status.Stopped("the game stopped responding"), statusOf(player))
        }
    }

    @Test
    fun aPlainPictureFailsAsNotACartAndAMissingOneAsNoCart() {
        KikoPlayer({ encodeArgbAsPng(IntArray(4) { -1 }, 2, 2) }).use { player ->
            player.resume()
            assertEquals(KikoPlayer.Status.Failed(KikoPlayer.Reason.NOT_A_CART), statusOf(player))
        }
        // A supplier that returns null means there is no cart at all, which is a different reason
        // from bytes that are not a cart.
        KikoPlayer({ null }).use { player ->
            player.resume()
            assertEquals(KikoPlayer.Status.Failed(KikoPlayer.Reason.NO_CART), statusOf(player))
        }
    }

    @Test
    fun theDetectorKnowsACartridgeByItsSize() {
        assertTrue(CartDetector.hasCartHeader(demoCartPng()))
        assertFalse(CartDetector.hasCartHeader(encodeArgbAsPng(IntArray(4) { -1 }, 2, 2)))
        // A declared size other than the cartridge's answers without fetching the picture.
        val url = "http://127.0.0.1:9/picture.png"
        assertFalse(runBlocking { CartDetector.hasCartShape(url, DimensionTag(640, 480), RoleBasedHttpClientBuilder()) })
        // known gives false for the same URL afterwards, so the size check's verdict is kept.
        assertEquals(false, CartDetector.known(url))
    }
}
