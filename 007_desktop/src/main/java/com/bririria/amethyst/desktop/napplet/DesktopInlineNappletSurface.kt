package com.bririria.amethyst.desktop.napplet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import com.bririria.amethyst.commons.napplet.NappletInlineDownloads
import com.bririria.amethyst.commons.ui.note.InlineNappletPosters
import com.bririria.amethyst.commons.ui.platform.InlineNappletStatus
import com.bririria.quartz.nip5dNapplets.NappletManifest
import java.awt.event.MouseEvent

/**
 * The desktop's inline napplet surface: an off-screen session of [host] ([DesktopNappletHost.openInline])
 * while composed, its painted frames (or the Chromium stand-in's component) in the stage; leaving, its
 * last frame becomes the card's poster and the session closes.
 */
@Composable
fun DesktopInlineNappletSurface(
    host: DesktopNappletHost,
    manifest: NappletManifest,
    instanceId: String,
    onStatus: (InlineNappletStatus) -> Unit,
    modifier: Modifier,
) {
    val opened = remember(manifest, instanceId) { host.openInline(manifest, instanceId) }
    val session = opened.getOrNull()
    if (session == null) {
        LaunchedEffect(opened) { onStatus(InlineNappletStatus.FAILED) }
        return
    }
    DisposableEffect(session) {
        onDispose {
            session.offscreen?.frame?.value?.let { InlineNappletPosters.put(session.launch.identity.coordinate, it) }
            NappletInlineDownloads.shared.forget(instanceId)
            host.closeInline(session)
        }
    }
    LaunchedEffect(session) { session.download.collect { NappletInlineDownloads.shared.report(instanceId, it) } }
    val state by session.state.collectAsState()
    LaunchedEffect(state) {
        onStatus(
            when (state) {
                is CefNappletSession.State.Showing -> InlineNappletStatus.SHOWING
                is CefNappletSession.State.Failed -> InlineNappletStatus.FAILED
                else -> InlineNappletStatus.LOADING
            },
        )
    }
    if (state !is CefNappletSession.State.Showing) return
    val standIn = session.standInView
    if (standIn != null) {
        SwingPanel(factory = { standIn.component }, modifier = modifier)
        return
    }
    val view = session.offscreen ?: return
    val frame by view.frame.collectAsState()
    val density = LocalDensity.current.density
    Box(
        modifier
            .onSizeChanged { view.resize(it.width, it.height, density.toDouble()) }
            .pointerInput(view, density) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val awt = event.nativeEvent as? MouseEvent ?: continue
                        val position = event.changes.firstOrNull()?.position ?: continue
                        val id =
                            when (event.type) {
                                PointerEventType.Press -> MouseEvent.MOUSE_PRESSED
                                PointerEventType.Release -> MouseEvent.MOUSE_RELEASED
                                PointerEventType.Move -> MouseEvent.MOUSE_MOVED
                                else -> continue
                            }
                        view.mouse(awt, id, (position.x / density).toInt(), (position.y / density).toInt())
                    }
                }
            },
    ) {
        frame?.let { Image(it, contentDescription = null, contentScale = ContentScale.FillBounds, modifier = Modifier.matchParentSize()) }
    }
}
