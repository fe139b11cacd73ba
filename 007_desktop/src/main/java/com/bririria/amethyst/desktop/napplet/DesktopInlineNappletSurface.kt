package com.bririria.amethyst.desktop.napplet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.napplet.NappletInlineAsks
import com.bririria.amethyst.commons.napplet.NappletInlineDownloads
import com.bririria.amethyst.commons.ui.note.InlineNappletPosters
import com.bririria.amethyst.commons.ui.platform.InlineNappletStatus
import com.bririria.amethyst.commons.ui.platform.WebxdcRunner
import com.bririria.quartz.nip5dNapplets.NappletManifest
import kotlinx.coroutines.flow.combine

/**
 * The desktop's inline napplet surface: an off-screen session of [host] ([DesktopNappletHost.openInline])
 * while composed, its painted frames (or the Chromium stand-in's page text) in the stage with the app's prompts
 * above them; leaving, its last frame becomes the card's poster and the session closes.
 */
@Composable
fun DesktopInlineNappletSurface(
    host: DesktopNappletHost,
    manifest: NappletManifest,
    instanceId: String,
    onStatus: (InlineNappletStatus) -> Unit,
    modifier: Modifier,
) = DesktopInlineNappletSurface(host, instanceId, onStatus, modifier) { host.openInline(manifest, instanceId) }

/** The same surface over the off-screen session that [open] starts in [host] (a napplet's or a webxdc's); its poster is kept under [posterKey], else the app's coordinate. */
@Composable
fun DesktopInlineNappletSurface(
    host: DesktopNappletHost,
    instanceId: String,
    onStatus: (InlineNappletStatus) -> Unit,
    modifier: Modifier,
    posterKey: String? = null,
    open: () -> Result<CefNappletSession>,
) {
    val opened = remember(instanceId) { open() }
    val session = opened.getOrNull()
    if (session == null) {
        LaunchedEffect(opened) { onStatus(InlineNappletStatus.FAILED) }
        return
    }
    DisposableEffect(session) {
        onDispose {
            session.offscreen?.frame?.value?.let { InlineNappletPosters.put(posterKey ?: session.launch.identity.coordinate, it) }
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
    val coordinate = session.launch.identity.coordinate
    // A pending ask of the app marks this instance asked: the stage shows its notice under the page until it is answered.
    LaunchedEffect(session) {
        combine(host.consent.connects.pending, host.consent.capabilities.pending, host.consent.signerOps.pending) { a, b, c -> (a + b + c).any { it.app == coordinate } }
            .collect { if (it) NappletInlineAsks.shared.record(session.launch.identity) else NappletInlineAsks.shared.forget(instanceId) }
    }
    if (state !is CefNappletSession.State.Showing) return
    Box(modifier) {
        InlinePage(session, Modifier.matchParentSize())
        Column(Modifier.align(Alignment.TopCenter)) { NappletPrompts(host, coordinate) }
    }
}

/** The page of an inline [session]: the stand-in's title and text, or Chromium's painted frames with the mouse, wheel and keys handed on. */
@Composable
private fun InlinePage(
    session: CefNappletSession,
    modifier: Modifier,
) {
    val standIn = session.standInView
    if (standIn != null) {
        // The stand-in paints no frames: its page's title and text show instead.
        Column(modifier.padding(12.dp)) {
            Text(standIn.title.collectAsState().value, style = MaterialTheme.typography.titleSmall)
            Text(standIn.text.collectAsState().value, style = MaterialTheme.typography.bodySmall)
        }
        return
    }
    session.offscreen?.let { OffscreenPage(it, modifier) }
}

/** The desktop's webxdc runs over [host]: a post's app inline ([DesktopNappletHost.openInlineWebxdc]) and in its window ([DesktopNappletHost.openWebxdc]). */
fun desktopWebxdcRunner(host: DesktopNappletHost) =
    WebxdcRunner(
        surface = { app, postId, poster, instanceId, onStatus, modifier -> DesktopInlineNappletSurface(host, instanceId, onStatus, modifier, app.stageKey(poster, postId)) { host.openInlineWebxdc(app, postId, poster, instanceId) } },
        open = { app, postId, poster -> host.openWebxdc(app, postId, poster) },
    )
