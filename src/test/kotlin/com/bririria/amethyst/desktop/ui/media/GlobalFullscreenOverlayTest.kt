package com.bririria.amethyst.desktop.ui.media

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bririria.testing.runUiTest
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class GlobalFullscreenOverlayTest {
    /** The videos' host: any file, one kilobyte of it. */
    private val host =
        com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 1024)
                ex.responseBody.use { it.write(ByteArray(1024)) }
            }
            start()
        }
    private val media = "http://127.0.0.1:${host.address.port}"

    @kotlin.test.AfterTest
    fun stopHost() = host.stop(0)

    private fun awaitPlaying(url: String) =
        runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == url && it.isPlaying } } }

    @Test
    fun videoPlaysFullscreenInTheOverlayAndLeavesIt() =
        runUiTest {
            val url = "$media/clip.mp4"
            val immersive = androidx.compose.runtime.mutableStateOf(false)
            setContent {
                androidx.compose.runtime.CompositionLocalProvider(LocalIsImmersiveFullscreen provides immersive) {
                    GlobalFullscreenOverlay()
                }
            }
            GlobalMediaPlayer.playVideo(url, 0f)
            awaitPlaying(url)
            GlobalMediaPlayer.toggleFullscreen()
            waitForIdle()

            assertTrue(GlobalMediaPlayer.isFullscreen().value)
            assertTrue(immersive.value)
            onNodeWithContentDescription("Exit fullscreen").assertExists()
            onNodeWithContentDescription("Pause").performClick()
            waitForIdle()
            assertFalse(GlobalMediaPlayer.videoState.value.isPlaying)

            onNodeWithContentDescription("Exit fullscreen").performClick()
            waitForIdle()
            assertFalse(GlobalMediaPlayer.isFullscreen().value)
            assertFalse(immersive.value)
            onNodeWithContentDescription("Exit fullscreen").assertDoesNotExist()
        }

    @Test
    fun playerStateRules() {
        GlobalMediaPlayer.exitFullscreen()
        // An address the engine can't open is an error; there is then nothing to show fullscreen.
        GlobalMediaPlayer.playVideo("not a media address", 0f)
        runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.error != null } } }
        assertFalse(GlobalMediaPlayer.videoState.value.isPlaying)

        // A second video starts where asked; coming back to the first resumes where it was left.
        val first = "$media/a.mp4"
        val second = "$media/b.mp4"
        GlobalMediaPlayer.playVideo(first, 0f)
        awaitPlaying(first)
        assertNull(GlobalMediaPlayer.videoState.value.error)
        Thread.sleep(600)
        GlobalMediaPlayer.playVideo(second, 30f)
        awaitPlaying(second)
        runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == second && it.currentTime >= 30_000 } } }
        GlobalMediaPlayer.playVideo(first, 0f)
        awaitPlaying(first)
        val resumed = runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == first && it.currentTime > 0 } } }
        assertTrue(resumed.currentTime in 500L until 30_000L, "resumed at ${resumed.currentTime}")

        // Mute keeps the chosen volume for unmuting; a volume of 0 counts as muted.
        GlobalMediaPlayer.setVideoVolume(0.4f)
        GlobalMediaPlayer.toggleVideoMute()
        assertEquals(0f, assertNotNull(GlobalMediaPlayer.activeVideoPlayerState).volume)
        GlobalMediaPlayer.toggleVideoMute()
        assertEquals(0.4f, GlobalMediaPlayer.activeVideoPlayerState!!.volume)
        GlobalMediaPlayer.setVideoVolume(0f)
        assertTrue(GlobalMediaPlayer.videoState.value.isMuted)
        GlobalMediaPlayer.setVideoVolume(1f)

        // Fullscreen toggles on a loaded video only.
        GlobalMediaPlayer.toggleFullscreen()
        assertTrue(GlobalMediaPlayer.isFullscreen().value)
        GlobalMediaPlayer.toggleFullscreen()
        assertFalse(GlobalMediaPlayer.isFullscreen().value)
    }
}
