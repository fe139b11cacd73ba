package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.napplet.ui.NappletDownloadIndicator
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.napplet_inline_failed
import com.bririria.amethyst.commons.resources.napplet_inline_needs_you
import com.bririria.amethyst.commons.resources.napplet_inline_run
import com.bririria.amethyst.commons.resources.try_again
import com.bririria.amethyst.commons.ui.platform.InlineNappletStatus
import com.bririria.amethyst.commons.ui.platform.InlineNappletSurface
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.amethyst.commons.napplet.NappletInlineAsks
import com.bririria.amethyst.commons.napplet.NappletInlineDownloads
import org.jetbrains.compose.resources.stringResource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The inline rendering of a napplet: a framed stage in the feed, sized
 * like an image placeholder.
 *
 * Two states:
 * - **poster** — the last frame (held on [InlineNappletPosters]) faded
 *   behind a "Run" chip, with the app icon as the fallback when there is
 *   no frame;
 * - **running** — the live surface, wrapped in a pointer filter so taps
 *   stay inside it.
 *
 * Only one stage runs at a time app-wide ([InlineNappletRuns]).
 */
@Composable
fun InlineNappletStage(
    manifest: NappletManifest,
    coordinate: String,
    title: String,
    icon: String?,
) {
    InlineNappletStage(coordinate, title, icon) { instanceId, onStatus, modifier ->
        InlineNappletSurface(manifest, instanceId, onStatus, modifier)
    }
}

/**
 * The stage with an injected surface — the manifest-free form:
 * [coordinate] identifies the app for the run registry and the poster,
 * while the surface composes the live runtime only when a run is active.
 */
@Composable
fun InlineNappletStage(
    coordinate: String,
    title: String,
    icon: String?,
    surface: @Composable (
        instanceId: String,
        onStatus: (InlineNappletStatus) -> Unit,
        modifier: Modifier,
    ) -> Unit,
) {
    // The card id is remembered so it stays the same across recompositions. The run registry
    // matches against it in start and release.
    val card = remember { newId() }
    val runs by InlineNappletRuns.live.collectAsState()
    // This is true only while the app-wide run belongs to this card's id. When another card starts
    // a run, this one falls back to the poster.
    val running = runs?.card == card

    // a card leaving composition hands its run back
    DisposableEffect(card) {
        onDispose { InlineNappletRuns.release(card) }
    }

    /**
     * Bumped by "Try again": the surface is rebuilt under a new instance
     * id, so a failed run can be retried without tearing the card down.
     */
    var attempt by remember { mutableIntStateOf(0) }
    // A new id for each start and each "Try again" re-keys the status, the download progress and
    // the ask cleanup below. A retry therefore begins again from LOADING with fresh state.
    val instanceId = remember(running, attempt) { newId() }

    val border =
        if (running) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant
        }
    val frame =
        Modifier
            .fillMaxWidth()
            .clip(StageShape)
            .border(1.dp, border, StageShape)

    Column(frame) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(STAGE_RATIO),
            contentAlignment = Alignment.Center,
        ) {
            if (running) {
                LiveRun(
                    surface = surface,
                    title = title,
                    instanceId = instanceId,
                    onRetry = { attempt += 1 },
                )
            } else {
                // This hands the app-wide run to this card.
                Poster(coordinate, title, icon) { InlineNappletRuns.start(card, coordinate) }
            }
        }
        // The notice sits outside the aspect-ratio box, so it adds height below the stage instead
        // of covering the running app.
        if (running) AskNotice(title, instanceId)
    }
}

/**
 * The standalone "Stop" chip, for hosts that draw their own framing
 * around the stage. Renders nothing while the app has no run.
 */
@Composable
fun InlineStopButton(coordinate: String) {
    // Remembered per coordinate, so the flow is not rebuilt on every recomposition. It reads false
    // until its first value, which hides the chip.
    val running by remember(coordinate) { InlineNappletRuns.runs(coordinate) }.collectAsState(false)
    if (!running) return

    IconButton(onClick = { InlineNappletRuns.stopApp(coordinate) }) {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * The live window: the surface full-bleed, with taps kept out of the
 * feed's reach.
 *
 * Until the surface reports it is showing, the stage holds a loading
 * state with the download progress, and when it fails the stage offers
 * "Try again" in place of the surface.
 */
@Composable
private fun LiveRun(
    surface: @Composable (
        instanceId: String,
        onStatus: (InlineNappletStatus) -> Unit,
        modifier: Modifier,
    ) -> Unit,
    title: String,
    instanceId: String,
    onRetry: () -> Unit,
) {
    // Keyed on instanceId, so a retry resets the status to LOADING.
    var status by remember(instanceId) { mutableStateOf(InlineNappletStatus.LOADING) }
    // the page's download progress, for the loading state
    val download by remember(instanceId) { NappletInlineDownloads.shared.progress(instanceId) }.collectAsState(null)

    // leaving composition drops what this instance held
    DisposableEffect(instanceId) {
        onDispose { NappletInlineAsks.shared.forget(instanceId) }
    }

    // The surface is composed first, so the LOADING and FAILED panes in the same Box draw over it.
    // The surface stays composed underneath them.
    surface(instanceId, { status = it }, Modifier.fillMaxSize().swallowTaps())

    when (status) {
        InlineNappletStatus.LOADING ->
            Box(
                Modifier
                    .fillMaxSize()
                    .swallowTaps()
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                NappletDownloadIndicator(download)
            }

        InlineNappletStatus.FAILED ->
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(Res.string.napplet_inline_failed, title),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                TextButton(onClick = onRetry) { Text(stringResource(Res.string.try_again)) }
            }

        InlineNappletStatus.SHOWING -> Unit
    }
}

/**
 * A notice under the running stage, shown while the app is waiting for
 * the reader's answer.
 */
@Composable
private fun AskNotice(
    title: String,
    instanceId: String,
) {
    val asked by remember(instanceId) { NappletInlineAsks.shared.asked(instanceId) }.collectAsState(false)

    // Keyed on instanceId, so a retry clears what was asked under the old instance.
    DisposableEffect(instanceId) {
        onDispose { NappletInlineAsks.shared.forget(instanceId) }
    }
    // The cleanup effect is registered before this early return, so it is in place whether or not
    // the notice shows.
    if (!asked) return

    Text(
        text = stringResource(Res.string.napplet_inline_needs_you, title),
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}

/**
 * The poster: the held frame dimmed behind a "Run" chip, with the app's
 * icon standing in when there is no frame.
 */
@Composable
private fun Poster(
    coordinate: String,
    title: String,
    icon: String?,
    onRun: () -> Unit,
) {
    // This is null until a frame is held for this coordinate, and the icon is shown in the
    // meantime.
    val frame by remember(coordinate) { InlineNappletPosters.frame(coordinate) }.collectAsState(null)

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        frame?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.45f),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon appears only when there is no frame. Once a frame exists, the frame is the
            // placeholder.
            if (frame == null) AppIcon(icon, title)
            FilledTonalButton(onClick = onRun) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(stringResource(Res.string.napplet_inline_run))
            }
        }
    }
}

/**
 * Consumes pointer events on the main pass, after the stage's own page and
 * prompts, stopping them from reaching the feed's pointer-input chain.
 */
private fun Modifier.swallowTaps(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            // This loop never exits on its own. It ends when the pointerInput coroutine is
            // cancelled as the modifier leaves composition. The Unit key means it is never
            // restarted.
            while (true) {
                // The Main pass reaches the stage's children first, then this, then the feed: feed
                // gesture handlers that ignore consumed changes never see these taps.
                awaitPointerEvent(PointerEventPass.Main)
                    .changes
                    .forEach { it.consume() }
            }
        }
    }

@OptIn(ExperimentalUuidApi::class)
private fun newId(): String = Uuid.random().toString()

private val StageShape = RoundedCornerShape(12.dp)

/**
 * The stage's 4:3 aspect ratio.
 */
private const val STAGE_RATIO = 4f / 3f
