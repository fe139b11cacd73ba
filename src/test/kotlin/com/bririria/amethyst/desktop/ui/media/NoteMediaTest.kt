/*
 * Shows a note with media links in the full app shell and checks the picture lightbox and the
 * video and audio cards. withNoteInShell starts a loopback HTTP server for `files`, a LocalRelay
 * and the app modules. It publishes the note from a random author, logs in as a different random
 * key, composes the shell and runs the test body. Everything it starts is closed in a finally.
 * GlobalMediaPlayer is shared, so the media test clears fullscreen before it starts and stops the
 * video after.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NoteMediaTest {
    /**
     * A 64×40 PNG of one colour. Two colours give two files with different bytes, so the saved
     * file can be matched to the right picture.
     */
    private fun png(rgb: Int): ByteArray =
        ByteArrayOutputStream().also { out ->
            val image = BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 40) image.setRGB(x, y, rgb)
            ImageIO.write(image, "png", out)
        }.toByteArray()

    /** A note of [text] (where `HOST` is this test's file server, serving [files]) on the relay stand-in, shown in the shell. */
    private fun withNoteInShell(
        files: Map<String, ByteArray>,
        text: String,
        test: suspend ComposeUiTest.() -> Unit,
    ) {
        val host =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                // Serves `files` by path without the leading slash. Any other path gets a 404 with
                // no body.
                createContext("/") { ex ->
                    val body = files[ex.requestURI.path.removePrefix("/")]
                    if (body == null) {
                        ex.sendResponseHeaders(404, -1)
                    } else {
                        ex.sendResponseHeaders(200, body.size.toLong())
                        ex.responseBody.write(body)
                    }
                    ex.close()
                }
                start()
            }
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("media").toFile())
        val services = DesktopAppServices(modules)
        try {
            runBlocking {
                // Each HOST in the text becomes the server's base URL, so the links point at the
                // files served above.
                val note = text.replace("HOST", "http://127.0.0.1:${host.address.port}")
                val author = NostrSignerInternal(KeyPair())
                // The note is confirmed on the relay before login and before the shell is
                // composed.
                assertTrue(client.publishAndConfirm(author.sign(EventTemplate<Event>(1_700_000_000L, 1, emptyArray(), note)), relays))
                // The logged-in user is a fresh key, not the note's author.
                modules.sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey()))
            }
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) } }
                test()
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
            host.stop(0)
        }
    }

    @Test
    fun notePictureOpensTheLightboxWhichGoesNextSavesAndCloses() {
        val first = png(0xCC3300)
        val second = png(0x0033CC)
        val saveTo = Files.createTempDirectory("saved").toFile()
        // Saving writes to a file of the given name inside saveTo, where the test can read it
        // back.
        SaveMediaAction.pickFile = { File(saveTo, it) }
        withNoteInShell(mapOf("first.png" to first, "second.png" to second), "Two pictures HOST/first.png and HOST/second.png") {
            // The pictures show under the note's text, once loaded.
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("note_image").fetchSemanticsNodes().count { it.size.height > 0 } == 2 }
            onAllNodesWithTag("note_image")[0].performClick()
            // Clicking the first picture opens the lightbox at position 1 of 2.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1 / 2").fetchSemanticsNodes().isNotEmpty() }

            onNodeWithContentDescription("Next").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2 / 2").fetchSemanticsNodes().isNotEmpty() }
            // The last picture has no Next button.
            onNodeWithContentDescription("Next").assertDoesNotExist()

            // More than one node can carry this description, and the last one in the tree is
            // clicked.
            onAllNodesWithContentDescription("More options").onLast().performClick()
            onNodeWithText("Save").performClick()
            val saved = File(saveTo, "second.png")
            // Waits for the full length, so the bytes are not read while the file is still being
            // written.
            waitUntil(timeoutMillis = 10_000) { saved.isFile && saved.length() == second.size.toLong() }
            assertContentEquals(second, saved.readBytes())

            onNodeWithContentDescription("Close").performClick()
            // Closing removes the node tagged lightbox.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("lightbox").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun videoAndAudioCardsPlayPauseAndShowAFileTheyCannotOpen() {
        // Clears any fullscreen left over in the shared player.
        GlobalMediaPlayer.exitFullscreen()
        // clip.mp4 and tone.mp3 are each 2048 zero bytes. lost.mp4 and gone.mp3 are not served and
        // get a 404.
        withNoteInShell(mapOf("clip.mp4" to ByteArray(2048), "tone.mp3" to ByteArray(2048)), "Listen HOST/tone.mp3 watch HOST/clip.mp4 HOST/lost.mp4 and HOST/gone.mp3") {
            // gone.mp3 is the last link, so once its text shows, all the cards are on screen.
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("gone.mp3").fetchSemanticsNodes().isNotEmpty() }
            // The video cards come first among the Play buttons, then the two sounds.
            onAllNodesWithContentDescription("Play")[0].performClick()
            // Playing the first video card opens fullscreen.
            waitUntil(timeoutMillis = 10_000) { GlobalMediaPlayer.videoState.value.url?.endsWith("clip.mp4") == true && GlobalMediaPlayer.isFullscreen().value }
            // Out of fullscreen, the card shows the video with its controls.
            GlobalMediaPlayer.exitFullscreen()
            // The card's Fullscreen control appearing shows that the inline player is back.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Fullscreen").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Mute").performClick()
            waitUntil(timeoutMillis = 10_000) { GlobalMediaPlayer.videoState.value.isMuted }
            // Unmutes through the player directly before stopping.
            GlobalMediaPlayer.toggleVideoMute()
            onNodeWithContentDescription("Stop").performClick()

            // A video the host doesn't have shows the error in its card, and a way to the system's player; no
            // overlay, no now-playing bar, and nothing left to play (not the video before).
            onAllNodesWithContentDescription("Play")[1].performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Can't play this video").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Open in default player").assertExists()
            waitForIdle()
            assertFalse(GlobalMediaPlayer.isFullscreen().value)
            onNodeWithContentDescription("Exit fullscreen").assertDoesNotExist()
            onNodeWithContentDescription("Stop").assertDoesNotExist()
            GlobalMediaPlayer.toggleVideoPlayPause()
            assertFalse(GlobalMediaPlayer.activeVideoPlayerState?.isPlaying == true)

            // Its card has no Play now: the sounds' are the next two.
            onAllNodesWithContentDescription("Play")[1].performClick()
            waitUntil(timeoutMillis = 10_000) { GlobalMediaPlayer.audioState.value.let { it.isPlaying && it.url?.endsWith("tone.mp3") == true } }
            onNodeWithContentDescription("Pause").performClick()
            waitUntil(timeoutMillis = 10_000) { !GlobalMediaPlayer.audioState.value.isPlaying }

            // performScrollTo brings the last sound card into view before the click.
            onAllNodesWithContentDescription("Play")[2].performScrollTo().performClick()
            // The server's 404 shows in the card's text.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Can't open this audio (HTTP 404)").fetchSemanticsNodes().isNotEmpty() }
            assertFalse(GlobalMediaPlayer.audioState.value.isPlaying)
            assertEquals(true, GlobalMediaPlayer.audioState.value.url?.endsWith("gone.mp3"))
        }
        // Stops the shared player after the shell has closed.
        GlobalMediaPlayer.stopVideo()
    }
}
