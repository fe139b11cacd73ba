package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.bririria.amethyst.commons.ui.components.ZoomSource
import com.bririria.amethyst.commons.ui.components.ZoomTransition
import com.bririria.amethyst.commons.ui.components.rememberZoomTransition
import com.bririria.amethyst.commons.ui.components.zoomTransitionContainer
import com.bririria.amethyst.commons.ui.components.zoomTransitionLayer
import com.bririria.amethyst.desktop.platform.AppWindow
import com.bririria.amethyst.desktop.platform.awtPixelScale
import com.bririria.amethyst.desktop.platform.WaylandDisplay
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.service.media.VideoPixelAspect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.awt.GraphicsEnvironment

/**
 * Application-level fullscreen video presentation.
 *
 * Fullscreen is a separate window showing the GlobalMediaPlayer's active
 * player. The video zooms in from its source cell and shrinks back to it when
 * leaving; closing the window exits fullscreen.
 */
@Composable
fun GlobalFullscreenOverlay() {
    val isFullscreen by GlobalMediaPlayer.isFullscreen().collectAsState()
    // Only a change in whether a URL exists recomposes this, not every position or buffering
    // update. The initial value is read from the current state so the first frame does not return
    // early by mistake.
    val hasVideo by remember {
        GlobalMediaPlayer.videoState
            .map { it.url != null }
            .distinctUntilChanged()
    }.collectAsState(initial = GlobalMediaPlayer.videoState.value.url != null)
    // Returning before any remember means that when fullscreen ends or the URL goes null, the
    // whole overlay leaves composition, so every DisposableEffect below runs its onDispose.
    if (!isFullscreen || !hasVideo) return
    val mainWindow = LocalAwtWindow.current
    val isImmersiveFullscreen = LocalIsImmersiveFullscreen.current
    val awtScale = awtPixelScale(mainWindow)

    // The main window's display, captured when fullscreen is entered. The
    // overlay opens on it.
    val device =
        remember {
            // Falls back to the default screen when there is no main window or it has no graphics
            // configuration yet.
            val fromMainWindow = mainWindow?.graphicsConfiguration?.device
            fromMainWindow ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        }
    val screen = remember { device.defaultConfiguration.bounds }

    // Captured once on entry, so a later change of the fullscreen source does not retarget an
    // overlay that is already open.
    val anchor = remember { GlobalMediaPlayer.fullscreenSource }
    // Referentially stable so the transition, the boundary wait and the modifier
    // chain do not restart every frame the cell moves.
    val source: () -> ZoomSource? =
        remember(mainWindow, screen, awtScale) {
            {
                // On Wayland the origin is null, so source always yields null there.
                val origin =
                    mainWindow
                        ?.takeIf { !WaylandDisplay.isActive() }
                        ?.locationOnScreen
                origin?.let {
                    anchor
                        ?.capture()
                        ?.translate(
                            (it.x - screen.x) * awtScale,
                            (it.y - screen.y) * awtScale,
                        )
                }
            }
        }
    val cornerRadius = remember { GlobalMediaPlayer.fullscreenSourceCornerRadius }
    val onWayland = WaylandDisplay.isActive()
    // The overlay always covers the app's own screen: Wayland uses the window's
    // fullscreen placement, elsewhere a floating window sized to the screen.
    val placement = if (onWayland) WindowPlacement.Fullscreen else WindowPlacement.Floating
    // Window state is remembered, so the placement, position and size from the screen bounds are
    // only the starting values.
    val windowState =
        rememberWindowState(
            placement = placement,
            isMinimized = false,
            position = WindowPosition(screen.x.dp, screen.y.dp),
            size =
                DpSize(
                    screen.width.dp,
                    screen.height.dp,
                ),
        )

    // The immersive flag stays true exactly while the overlay is composed. On dispose the main
    // window is raised so it regains the front after the overlay goes.
    DisposableEffect(Unit) {
        isImmersiveFullscreen.value = true
        onDispose {
            isImmersiveFullscreen.value = false
            mainWindow?.toFront()
        }
    }

    AppWindow(
        onCloseRequest = { GlobalMediaPlayer.exitFullscreen() },
        state = windowState,
        title = "Amethyst",
        undecorated = true,
        includeSystemDecorations = !onWayland,
        transparent = false,
        alwaysOnTop = true,
        screen = device,
    ) {
        val overlay = this.window

        DisposableEffect(overlay) {
            onDispose {
                // Closing the window by any route must release the device's
                // exclusive fullscreen.
                if (device.isFullScreenSupported && device.fullScreenWindow === overlay) {
                    device.fullScreenWindow = null
                }
            }
        }

        // Once fully grown, take the screen in exclusive fullscreen (not on Wayland).
        val onGrown =
            remember(onWayland, device, overlay) {
                {
                    if (!onWayland && device.isFullScreenSupported) {
                        device.fullScreenWindow = overlay
                    }
                }
            }
        // Outside Wayland, releases exclusive fullscreen before the shrink runs.
        val beforeShrink =
            remember<suspend () -> Unit>(onWayland, device, overlay) {
                {
                    if (!onWayland) {
                        if (device.isFullScreenSupported && device.fullScreenWindow === overlay) {
                            device.fullScreenWindow = null
                        }
                    }
                }
            }

        val onDismissed =
            remember(overlay) {
                {
                    // The window is hidden first. exitFullscreen is also the close-request path,
                    // so both routes end the same way.
                    overlay.isVisible = false
                    GlobalMediaPlayer.exitFullscreen()
                }
            }

        FullscreenVideo(
            source = source,
            cornerRadius = cornerRadius,
            // Opaque backdrop on Wayland; elsewhere it fades in with the transition.
            opaqueBackdrop = onWayland,
            onGrown = onGrown,
            beforeShrink = beforeShrink,
            onDismissed = onDismissed,
        )
    }
}

/**
 * The video presented as a zoom transition from [source] to the full window,
 * with the playback controls on top.
 */
@Composable
private fun FullscreenVideo(
    source: () -> ZoomSource?,
    cornerRadius: Dp,
    // When false, the black backdrop fades in with the transition progress.
    opaqueBackdrop: Boolean,
    onGrown: () -> Unit,
    beforeShrink: suspend () -> Unit,
    onDismissed: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val transition = rememberZoomTransition(source, cornerRadius, onDismissed)
    // Remembered so the once-only guard in leave survives recomposition. It is never reset.
    val leaving = remember { mutableStateOf(false) }

    // Take keyboard focus as soon as the overlay appears.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Once the grow has finished, notify and make sure the keys reach this surface.
    LaunchedEffect(transition) {
        // first completes on the earliest frame where progress reaches 1, so onGrown runs once per
        // transition instance.
        snapshotFlow { transition.progress >= 1f }.first { it }
        onGrown()
        // Focus is requested again after onGrown in case taking exclusive fullscreen moved focus
        // away.
        focusRequester.requestFocus()
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .zoomTransitionContainer(transition)
                .drawBehind { drawRect(Color.Black.copy(alpha = if (opaqueBackdrop) 1f else transition.progress)) }
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (event.key) {
                        Key.Escape, Key.F -> {
                            // Leaves through the shrink animation.
                            leave(scope, leaving, beforeShrink, transition)
                            true
                        }
                        Key.Spacebar -> {
                            GlobalMediaPlayer.toggleVideoPlayPause()
                            true
                        }
                        else -> {
                            // Unhandled keys return false so they keep propagating.
                            false
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.fillMaxSize().zoomTransitionLayer(transition),
        ) {
            val videoPlayerState = GlobalMediaPlayer.activeVideoPlayerState
            if (videoPlayerState != null) {
                val url = GlobalMediaPlayer.videoState.value.url
                VideoSurface(
                    playerState = videoPlayerState,
                    videoUrl = url,
                    // Reports the media bounds and display aspect ratio to the transition.
                    modifier =
                        Modifier.fillMaxSize().onGloballyPositioned {
                            // The aspect ratio is read from the current video state each time
                            // layout reports, not captured once.
                            transition.onMediaPositioned(it, VideoPixelAspect.displayRatio(url, GlobalMediaPlayer.videoState.value.aspectRatio))
                        },
                )
            } else {
                // No player: still report the bounds so the transition can run.
                Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { transition.onMediaPositioned(it, null) })
            }
        }

        // Full-window wrapper for the controls; fades in with the transition.
        Box(
            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = transition.progress },
        ) {
            FullscreenControls(onLeave = { leave(scope, leaving, beforeShrink, transition) })
        }
    }
}

/**
 * Video control bar fed by the GlobalMediaPlayer state. A view mode change
 * other than back to DEFAULT does nothing.
 */
@Composable
private fun FullscreenControls(onLeave: () -> Unit) {
    val videoState by GlobalMediaPlayer.videoState.collectAsState()
    VideoControls(
        isPlaying = videoState.isPlaying,
        position = videoState.position,
        duration = videoState.duration,
        currentTime = videoState.currentTime,
        onPlayPause = { GlobalMediaPlayer.toggleVideoPlayPause() },
        onSeek = { value -> GlobalMediaPlayer.seekVideo(value) },
        isBuffering = videoState.isBuffering,
        volume = videoState.volume,
        isMuted = videoState.isMuted,
        onVolumeChange = { GlobalMediaPlayer.setVideoVolume(it) },
        onMuteToggle = { GlobalMediaPlayer.toggleVideoMute() },
        requestedViewMode = ViewMode.FULLSCREEN,
        onViewModeChange = { mode ->
            if (mode == ViewMode.DEFAULT) onLeave()
        },
        onSkip = { seconds -> GlobalMediaPlayer.skipVideo(seconds) },
        videoSpeed = videoState.speed,
        onSpeedChange = { GlobalMediaPlayer.setVideoSpeed(it) },
    )
}

/**
 * Leaves fullscreen by way of its own animation: runs [beforeShrink], then
 * dismisses the transition. Only the first call has an effect.
 */
private fun leave(
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    beforeShrink: suspend () -> Unit,
    transition: ZoomTransition,
) {
    // The flag is set synchronously before launching. A second Escape, F or control click is
    // ignored even while beforeShrink is still suspended.
    if (leaving.value) return
    leaving.value = true
    scope.launch {
        beforeShrink()
        transition.dismiss()
    }
}
