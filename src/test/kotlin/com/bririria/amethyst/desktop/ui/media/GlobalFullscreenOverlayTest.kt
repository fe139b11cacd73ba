/*
 * Exercises the fullscreen overlay and the shared GlobalMediaPlayer state that it reads and
 * changes. Each test plays short clips from a local media host and waits on the player's
 * videoState flow. It then checks fullscreen, play state, and whether the overlay took the key and
 * mouse input. The player is one object for all tests, so tests reset what they touch: they call
 * exitFullscreen first or stopVideo last.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.bririria.amethyst.desktop.ui.PlayVideo7
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.click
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
    /** The videos' host. */
    private val host = com.bririria.testing.startMediaHost()
    /**
     * The host's base URL, on the loopback address and the port it bound.
     */
    private val media = "http://127.0.0.1:${host.address.port}"

    /**
     * Runs after each test and stops the host with no delay.
     */
    @kotlin.test.AfterTest
    fun stopHost() = host.stop(0)

    /**
     * Suspends on videoState until a value has this URL and is playing. withTimeout fails the test
     * after 5 s.
     */
    private fun awaitPlaying(url: String) =
        runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == url && it.isPlaying } } }

    @Test
    fun videoPlaysFullscreenInTheOverlayAndLeavesIt() =
        runUiTest {
            val url = "$media/clip.mp4"
            // Provided to the overlay, so the test can read whether the overlay turned immersive
            // mode on and off.
            val immersive = androidx.compose.runtime.mutableStateOf(false)
            setContent {
                androidx.compose.runtime.CompositionLocalProvider(LocalIsImmersiveFullscreen provides immersive) {
                    GlobalFullscreenOverlay()
                }
            }
            // Starts at 0 s, and fullscreen is toggled only after playback begins.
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

            // Leaving fullscreen also clears the immersive flag, and the overlay's controls go
            // away.
            onNodeWithContentDescription("Exit fullscreen").performClick()
            waitForIdle()
            assertFalse(GlobalMediaPlayer.isFullscreen().value)
            assertFalse(immersive.value)
            onNodeWithContentDescription("Exit fullscreen").assertDoesNotExist()
        }

    @Test
    fun theOverlayOpenedByPlayTakesItsKeysAndKeepsItsClicks() =
        runUiTest {
            val url = "$media/keys.mp4"
            var clickedBeneath = false
            setContent {
                Box {
                    // A full-size clickable under the overlay. Any click that the overlay lets
                    // through sets clickedBeneath.
                    Box(Modifier.fillMaxSize().clickable { clickedBeneath = true })
                    // Playing through PlayVideo7 opens fullscreen by itself, with no
                    // toggleFullscreen call.
                    Button(onClick = { PlayVideo7(listOf(url), 0, 0f) }) { Text("Play") }
                    GlobalFullscreenOverlay()
                }
            }
            onNodeWithText("Play").performClick()
            awaitPlaying(url)
            waitForIdle()
            assertTrue(GlobalMediaPlayer.isFullscreen().value)

            // Space goes to the overlay and pauses the video.
            onRoot().performKeyInput { pressKey(Key.Spacebar) }
            waitForIdle()
            assertFalse(GlobalMediaPlayer.videoState.value.isPlaying)
            // A click 5 px from the left edge, halfway down, lands on the overlay and must not
            // reach the box below.
            onRoot().performMouseInput { click(Offset(5f, centerY)) }
            waitForIdle()
            assertFalse(clickedBeneath)
            // Escape leaves fullscreen.
            onRoot().performKeyInput { pressKey(Key.Escape) }
            waitForIdle()
            assertFalse(GlobalMediaPlayer.isFullscreen().value)
            GlobalMediaPlayer.stopVideo()
        }

    @Test
    fun playerStateRules() {
        // Clears any fullscreen left by another test, because the player is shared.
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
        // Plays the first video for about 600 ms, so the resume check below can expect at least
        // 500 ms.
        Thread.sleep(600)
        // The start position is given in seconds and currentTime is in milliseconds, so 30f must
        // show as 30_000 or more.
        GlobalMediaPlayer.playVideo(second, 30f)
        awaitPlaying(second)
        runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == second && it.currentTime >= 30_000 } } }
        GlobalMediaPlayer.playVideo(first, 0f)
        awaitPlaying(first)
        val resumed = runBlocking { withTimeout(5_000) { GlobalMediaPlayer.videoState.first { it.url == first && it.currentTime > 0 } } }
        // Between 500 ms and just under 30_000 means the video resumed from its own position: not
        // from the start, and not from the second video's position.
        assertTrue(resumed.currentTime in 500L until 30_000L, "resumed at ${resumed.currentTime}")

        // Mute keeps the chosen volume for unmuting; a volume of 0 counts as muted.
        GlobalMediaPlayer.setVideoVolume(0.4f)
        GlobalMediaPlayer.toggleVideoMute()
        // assertNotNull returns the player state, so the volume is read from it.
        assertEquals(0f, assertNotNull(GlobalMediaPlayer.activeVideoPlayerState).volume)
        GlobalMediaPlayer.toggleVideoMute()
        assertEquals(0.4f, GlobalMediaPlayer.activeVideoPlayerState!!.volume)
        // A volume of 0 marks the video as muted. The volume then goes back to 1 for the checks
        // after.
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
