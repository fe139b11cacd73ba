/*
 * Shows a black overlay over the whole window while GlobalMediaPlayer reports fullscreen and the
 * video state has a URL, drawing the shared player surface under fullscreen VideoControls. When
 * the overlay appears it sets the immersive flag, asks FullscreenHelper to make the AWT window
 * fullscreen and takes keyboard focus. When it leaves composition, its dispose block clears the
 * flag and leaves OS fullscreen. Keys and control callbacks call back into GlobalMediaPlayer, and
 * any exit there removes the overlay on the next recomposition.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface

/**
 * When fullscreen activates:
 * - Enters OS-level fullscreen
 * - Shows immersive Box covering entire window
 * - Keyboard shortcuts captured on the Box (Escape, F, Space)
 */
@Composable
fun GlobalFullscreenOverlay() {
    // Both flows are collected as state, so a change in either one recomposes the overlay and
    // re-checks the condition below.
    val isFullscreen by GlobalMediaPlayer.isFullscreen().collectAsState()
    val videoState by GlobalMediaPlayer.videoState.collectAsState()

    // The early return comes before remember and the effects, so they exist only while the overlay
    // shows. Once isFullscreen turns false, the next composition returns here, the
    // DisposableEffect is dropped and its onDispose runs.
    if (!isFullscreen || videoState.url == null) return

    // remember keeps one requester across recompositions, so the initial focus request and the
    // refocus in onFocusChanged address the same node.
    val focusRequester = remember { FocusRequester() }
    // The window may be null. In that case only the immersive flag is set and no OS fullscreen is
    // requested.
    val awtWindow = LocalAwtWindow.current
    val isImmersiveFullscreen = LocalIsImmersiveFullscreen.current

    // Trigger OS fullscreen + immersive mode when overlay becomes visible
    LaunchedEffect(isFullscreen) {
        // isFullscreen is always true once execution gets past the early return, so this runs once
        // each time the overlay appears.
        if (isFullscreen) {
            isImmersiveFullscreen.value = true
            awtWindow?.let { FullscreenHelper.enterFullscreen(it) }
            // The overlay takes focus without a click, so Escape, F and Space work right away.
            focusRequester.requestFocus()
        }
    }

    // Exit OS fullscreen and immersive mode when overlay is removed
    DisposableEffect(Unit) {
        onDispose {
            isImmersiveFullscreen.value = false
            // The exit call is guarded by FullscreenHelper's own check, since enterFullscreen
            // never ran if the window was null.
            if (FullscreenHelper.isFullscreen()) {
                FullscreenHelper.exitFullscreen()
            }
        }
    }

    // Immersive overlay Box — covers entire window content area
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                // While fullscreen lasts the Box takes the focus back whenever it loses it, so the keys always reach it.
                .onFocusChanged { if (!it.hasFocus && GlobalMediaPlayer.isFullscreen().value) focusRequester.requestFocus() }
                .focusable()
                // Clicks stay on the overlay: none reaches the notes beneath it.
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } }
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Returning true marks the key as handled. Any other key returns false and
                    // stays available to other handlers.
                    when (keyEvent.key) {
                        Key.Escape, Key.F -> {
                            GlobalMediaPlayer.exitFullscreen()
                            true
                        }
                        Key.Spacebar -> {
                            GlobalMediaPlayer.toggleVideoPlayPause()
                            true
                        }
                        else -> false
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // Shared video player
        val activeVideoPlayerState = GlobalMediaPlayer.activeVideoPlayerState
        // With no active player state, only the black background and the controls are drawn.
        if (activeVideoPlayerState != null) {
            VideoPlayerSurface(
                playerState = activeVideoPlayerState,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // Controls overlay — same VideoControls component, just ViewMode.FULLSCREEN
        VideoControls(
            isPlaying = videoState.isPlaying,
            progress = videoState.position,
            duration = videoState.duration,
            currentTime = videoState.currentTime,
            onPlayPauseClick = { GlobalMediaPlayer.toggleVideoPlayPause() },
            onProgressChange = { GlobalMediaPlayer.seekVideo(it) },
            isLoading = videoState.isBuffering,
            videoVolume = videoState.volume,
            isMuted = videoState.isMuted,
            onVolumeChange = { GlobalMediaPlayer.setVideoVolume(it) },
            onMuteToggle = { GlobalMediaPlayer.toggleVideoMute() },
            viewMode = ViewMode.FULLSCREEN,
            onViewModeClick = { mode ->
                if (mode == ViewMode.DEFAULT) {
                    // Only a switch to DEFAULT leaves fullscreen. Any other mode chosen here is
                    // ignored.
                    GlobalMediaPlayer.exitFullscreen()
                }
            },
        )
    }
}
