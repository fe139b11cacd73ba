package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.desktop.napplet.DesktopCefEngine
import com.bririria.amethyst.desktop.service.media.ChromiumMediaSession
import java.awt.event.MouseEvent
import kotlin.math.roundToInt

/**
 * The Chromium engine a composition provides for [ChromiumVideoPane] to
 * render through; null when none is provided.
 */
val LocalChromiumVideoEngine = staticCompositionLocalOf<DesktopCefEngine?> { null }

/**
 * Renders the video of [url] through an offscreen Chromium view.
 *
 * The frame is painted into the Compose tree with `drawBehind`, like any
 * still image, and a spinner is shown until the first frame arrives.
 *
 * @param playing plays or pauses the session.
 * @param onFailed called when the session reports a failure.
 * @param onPlaying called when the session reports that it is playing.
 * @param onRatio the stream's aspect ratio once it is known.
 */
@Composable
fun ChromiumVideoPane(
    engine: DesktopCefEngine,
    url: String,
    muted: Boolean,
    onFailed: () -> Unit,
    modifier: Modifier = Modifier,
    playing: Boolean = true,
    onPlaying: () -> Unit = {},
    onRatio: (Float) -> Unit = {},
) {
    // The effects below call the latest callbacks without restarting when the caller passes new
    // lambdas.
    val currentOnFailed by rememberUpdatedState(onFailed)
    val currentOnPlaying by rememberUpdatedState(onPlaying)
    // muted is read only when the session is created; a later change of muted alone does not reach
    // it.
    val session = remember(engine, url) { ChromiumMediaSession(engine, url, muted) }

    // A new engine or url makes a new session, and the old one is closed before the new one opens.
    DisposableEffect(session) {
        session.open()
        onDispose { session.close() }
    }

    val state by session.state.collectAsState()
    LaunchedEffect(state) {
        when (state) {
            is ChromiumMediaSession.State.Failed -> currentOnFailed()
            ChromiumMediaSession.State.Playing -> currentOnPlaying()
            ChromiumMediaSession.State.Loading -> Unit
        }
    }
    val ratio by session.ratio.collectAsState()
    LaunchedEffect(ratio) { ratio?.let(onRatio) }

    // Runs again for each new session, so it always starts in the requested play state.
    LaunchedEffect(session, playing) { session.setPlaying(playing) }

    val view = session.view
    // Kept as State and read inside drawBehind, so each new frame only redraws and does not
    // recompose.
    val frame = view.frame.collectAsState()
    // derivedStateOf limits recomposition of the content to the switch between no frame and some
    // frame, not every new frame.
    val painted by remember(frame) { derivedStateOf { frame.value != null } }
    val cursor by view.cursor.collectAsState()

    val density = LocalDensity.current.density

    Box(
        modifier =
            modifier
                .background(Color.Black)
                .onSizeChanged { size ->
                    // The view takes device pixels and divides them by the density itself.
                    view.resize(
                        size.width,
                        size.height,
                        density.toDouble(),
                    )
                }.pointerHoverIcon(PointerIcon(cursor))
                // Mouse events are delivered straight to the view, scaled by
                // the density, using the event's original java.awt.event.MouseEvent.
                .pointerInput(view, density) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Events with no AWT MouseEvent behind them are skipped.
                            val awt = event.nativeEvent as? MouseEvent ?: continue
                            val change = event.changes.firstOrNull() ?: continue
                            // Compose positions are in pixels and the view works in density units,
                            // e.g. x = 301 px at density 2.0 gives 151.
                            val x = (change.position.x / density).roundToInt()
                            val y = (change.position.y / density).roundToInt()

                            when (event.type) {
                                PointerEventType.Press -> {
                                    view.mouse(awt, MouseEvent.MOUSE_PRESSED, x, y)
                                    // Press and release are consumed so parent handlers do not act
                                    // on them; moves are not consumed.
                                    event.changes.forEach { it.consume() }
                                }

                                PointerEventType.Release -> {
                                    view.mouse(awt, MouseEvent.MOUSE_RELEASED, x, y)
                                    event.changes.forEach { it.consume() }
                                }

                                PointerEventType.Move, PointerEventType.Enter -> {
                                    view.mouse(
                                        awt,
                                        if (awt.id == MouseEvent.MOUSE_DRAGGED) MouseEvent.MOUSE_DRAGGED else MouseEvent.MOUSE_MOVED,
                                        x,
                                        y,
                                    )
                                }

                                PointerEventType.Exit -> {
                                    view.mouse(awt, MouseEvent.MOUSE_EXITED, x, y)
                                }

                                else -> {}
                            }
                        }
                    }
                }.drawBehind {
                    // The frame is stretched to the whole box.
                    frame.value?.let {
                        drawImage(
                            image = it,
                            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                        )
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        if (!painted) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White)
        }
    }
}
