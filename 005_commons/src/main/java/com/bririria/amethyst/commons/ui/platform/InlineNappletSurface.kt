package com.bririria.amethyst.commons.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.bririria.quartz.nip5dNapplets.NappletManifest

/** Where an inline napplet's live run stands, as its surface reports it to the stage. */
enum class InlineNappletStatus { LOADING, SHOWING, FAILED }

/** The platform's live surface of an inline napplet; the desktop shell provides it over its napplet host. */
val LocalInlineNappletSurface =
    staticCompositionLocalOf<(@Composable (NappletManifest, String, (InlineNappletStatus) -> Unit, Modifier) -> Unit)?> { null }

/** Runs [manifest] under [instanceId] in the platform's surface; without one, the run fails. */
@Composable
fun InlineNappletSurface(
    manifest: NappletManifest,
    instanceId: String,
    onStatus: (InlineNappletStatus) -> Unit,
    modifier: Modifier,
) {
    val surface = LocalInlineNappletSurface.current
    if (surface != null) {
        surface(manifest, instanceId, onStatus, modifier)
    } else {
        LaunchedEffect(instanceId) { onStatus(InlineNappletStatus.FAILED) }
    }
}

/** The platform's runs of a webxdc app posted in note `postId` by `poster`: its live [surface] in the note's stage, and [open] in its window. */
class WebxdcRunner(
    val surface: @Composable (app: WebxdcApp, postId: String, poster: String, instanceId: String, onStatus: (InlineNappletStatus) -> Unit, modifier: Modifier) -> Unit,
    val open: (app: WebxdcApp, postId: String, poster: String) -> Unit,
)

/** The desktop shell provides it over its napplet host. */
val LocalWebxdcRunner = staticCompositionLocalOf<WebxdcRunner?> { null }
