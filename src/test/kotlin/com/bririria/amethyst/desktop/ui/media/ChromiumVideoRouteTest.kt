/*
 * Checks the route that sends media to the Chromium engine instead of the default one.
 * withVideoCard starts a loopback HTTP server that serves the `files` map, builds a
 * DesktopCefEngine in temporary folders, and hands it both to GlobalMediaPlayer and to the
 * composition local. It then shows a DesktopVideoPlayer for one URL and runs the test body. Tests
 * fill `files` before the run or during it, then check the card's text and the shared player state
 * after clicks.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bririria.amethyst.desktop.napplet.DesktopCefEngine
import com.bririria.amethyst.desktop.service.media.ChromiumVideoRoute
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.testing.runUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Media that plays in Chromium (its stand-in here) instead of the default engine: HLS, and a url the default engine failed on. */
@OptIn(ExperimentalTestApi::class)
class ChromiumVideoRouteTest {
    /**
     * A concurrent map, because the server's thread reads it while a test adds files, as the
     * second test does mid-run.
     */
    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /** A video card of `HOST/[name]` (HOST is this test's file server), with the Chromium engine main() hands on. */
    private fun withVideoCard(
        name: String,
        test: suspend ComposeUiTest.(host: String) -> Unit,
    ) {
        // Set before the server, the engine and the player are created.
        System.setProperty("amethyst.chromium", "standin")
        val server =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                // The request path without its leading slash is the map key. An unknown key gets a
                // 404 with length -1, which means no body.
                createContext("/") { ex ->
                    val body = files[ex.requestURI.path.removePrefix("/")]
                    if (body == null) ex.sendResponseHeaders(404, -1) else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
                    ex.close()
                }
                start()
            }
        val host = "http://127.0.0.1:${server.address.port}"
        val folder = Files.createTempDirectory("chromium").toFile()
        val engine = DesktopCefEngine(folder.resolve("jcef"), folder.resolve("cache"))
        // GlobalMediaPlayer is shared state, so the engine is set on it as well as provided to the
        // composable.
        GlobalMediaPlayer.chromiumEngine = engine
        try {
            runUiTest {
                setContent { CompositionLocalProvider(LocalChromiumVideoEngine provides engine) { DesktopVideoPlayer("$host/$name") } }
                test(host)
            }
        } finally {
            // Stops playback and the server whatever the test did, so no video carries into
            // another test.
            GlobalMediaPlayer.stopVideo()
            server.stop(0)
        }
    }

    @Test
    fun hlsVideoAndAudioPlayInChromium() {
        files["live.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXT-X-ENDLIST\n".toByteArray()
        withVideoCard("live.m3u8") { host ->
            onNodeWithContentDescription("Play").performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Playing in Chromium").fetchSemanticsNodes().isNotEmpty() }
            // The video state holds no URL, because the default engine was not given this video.
            assertNull(GlobalMediaPlayer.videoState.value.url)

            // A sound on HLS plays in Chromium too; its failure lands in the audio state.
            GlobalMediaPlayer.playAudio("$host/gone.m3u8")
            // gone.m3u8 is not in `files`, so the server's 404 becomes the error text.
            waitUntil(timeoutMillis = 15_000) { GlobalMediaPlayer.audioState.value.error == "HTTP 404" }
            assertEquals("$host/gone.m3u8", GlobalMediaPlayer.audioState.value.url)
        }
    }

    @Test
    fun aVideoTheDefaultEngineFailedOnPlaysInChromiumNextTime() {
        // later.mp4 is not in `files` at first, so the first play fails and the route records the
        // URL.
        withVideoCard("later.mp4") { host ->
            onNodeWithContentDescription("Play").performClick()
            GlobalMediaPlayer.exitFullscreen()
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Can't play this video").fetchSemanticsNodes().isNotEmpty() }
            // routes turns true for this URL after that failure, and up to 5 s is allowed for it.
            waitUntil(timeoutMillis = 5_000) { ChromiumVideoRoute.routes("$host/later.mp4") }

            // The file is there now; the next play goes through Chromium.
            files["later.mp4"] = ByteArray(2048)
            // Stops the failed video before the card is played again.
            GlobalMediaPlayer.stopVideo()
            onNodeWithContentDescription("Play").performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Playing in Chromium").fetchSemanticsNodes().isNotEmpty() }
            assertNull(GlobalMediaPlayer.videoState.value.url)
        }
    }
}
