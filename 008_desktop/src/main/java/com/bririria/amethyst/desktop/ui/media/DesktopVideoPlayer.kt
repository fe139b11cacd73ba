/*
 * Shows one video of a note as a card that picks one of four views in order: a Chromium pane, an
 * error view, the shared player's inline surface, or the file name with a Play button. The card
 * registers with GlobalMediaPlayer under its own owner object and url. It then reads the player's
 * shared state to tell whether the video on the player is its own. Chromium state lives in the
 * card and starts over for each url.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.MediaAspectRatioCache
import com.bririria.amethyst.commons.ui.playback.controls.AnimatedPlayPauseButton
import com.bririria.amethyst.commons.ui.playback.controls.FullScreenButton
import com.bririria.amethyst.commons.ui.playback.controls.MuteButton
import com.bririria.amethyst.desktop.service.media.ChromiumVideoRoute
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.service.media.VideoIndexPrefetch
import com.bririria.amethyst.desktop.ui.PlayVideo7
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.accessibility_download_for_offline
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Large icon over the error message when the video can't be played here.
 */
internal val downloadForOfflineIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.DownloadForOffline,
        contentDescription = stringRes(Res.string.accessibility_download_for_offline),
        modifier =
            Modifier
                .size(75.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val openInDefaultPlayerText: @Composable RowScope.() -> Unit = { Text("Open in default player") }

/**
 * A video in a note. Until it plays here it shows its name and Play, which plays it fullscreen
 * ([PlayVideo7]); while it is the shared player's video and not fullscreen it shows the picture with
 * play/pause, mute and fullscreen. A video the player can't open shows the error and "Open in
 * default player". Shown, the card fetches the video's index into the disk cache
 * ([VideoIndexPrefetch]), so that its play starts from disk.
 */
@Composable
fun DesktopVideoPlayer(
    url: String,
    modifier: Modifier = Modifier,
) {
    // Every card reads this same state, which holds one url, so the views below check mine before
    // using its flags.
    val videoState by GlobalMediaPlayer.videoState.collectAsState()
    val isFullscreen = GlobalMediaPlayer.isFullscreen().collectAsState()
    // A new object per card, kept across recompositions, so two cards showing the same url still
    // register as different owners.
    val owner = remember { Any() }
    // Keyed on owner and url: a new url runs the old key's VideoSurfaceDisposable result before
    // attaching again, and that result also runs when the card leaves composition.
    DisposableEffect(owner, url) {
        GlobalMediaPlayer.attachCard(owner, url)
        VideoSurfaceDisposable(owner)
    }
    LaunchedEffect(url) { VideoIndexPrefetch.prefetch(url) }
    val mine = videoState.url == url
    // HLS, and a url the default engine failed on (learned here), play in Chromium in the card.
    val engine = LocalChromiumVideoEngine.current
    // Runs when mine or the error changes, and calls learnVideoRoute only when both hold, so
    // another card's error leaves this url alone.
    LaunchedEffect(mine, videoState.error) { if (mine && videoState.error != null) learnVideoRoute(url) }
    // These Chromium states are keyed on url, so a new url starts outside Chromium, playing, not
    // failed, with no ratio.
    var inChromium by remember(url) { mutableStateOf(false) }
    val chromiumPlaying = remember(url) { mutableStateOf(true) }
    var chromiumFailed by remember(url) { mutableStateOf(false) }
    var chromiumStatus by remember(url) { mutableStateOf("Loading in Chromium") }
    var chromiumRatio by remember(url) { mutableStateOf<Float?>(null) }
    // These are the same State objects across recompositions, holding fresh values, and the
    // buttons read them; another card's playback never shows as playing here.
    val isPlaying = rememberUpdatedState(mine && videoState.isPlaying)
    val isMuted = rememberUpdatedState(videoState.isMuted)
    // The first known ratio wins: Chromium's, then the player's if mine, then the cache, else
    // 16:9. With none known, a 320dp-wide card is 180dp tall.
    val ratio = chromiumRatio ?: (if (mine) videoState.aspectRatio else null) ?: MediaAspectRatioCache.get(url) ?: (16f / 9f)
    val player = GlobalMediaPlayer.activeVideoPlayerState
    Box(
        modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(12.dp)).background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        val error = videoState.error
        // Checked top to bottom: the Chromium pane wins over a player error, and once Chromium
        // fails the card stays on the error view until the url changes.
        when {
            inChromium && engine != null && !chromiumFailed -> {
                ChromiumVideoPane(
                    engine, url, videoState.isMuted, onFailed = { chromiumFailed = true }, Modifier.fillMaxSize(), chromiumPlaying.value,
                    onPlaying = { chromiumStatus = "Playing in Chromium" }, onRatio = { chromiumRatio = it },
                )
                // Flips only the card's own flag, which the pane gets as its playing argument.
                AnimatedPlayPauseButton(chromiumPlaying, isInline = false) { chromiumPlaying.value = !chromiumPlaying.value }
                Text(chromiumStatus, color = Color.LightGray, style = MaterialTheme.typography.labelMedium, modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
            }
            (mine && error != null) || chromiumFailed ->
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    downloadForOfflineIcon()
                    Text(if (chromiumFailed) "Chromium can't play this video" else error.orEmpty(), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    // Any exception from the desktop, URI parsing or browse is dropped inside
                    // runCatching, and the click then does nothing.
                    OutlinedButton(onClick = { runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) } }, content = openInDefaultPlayerText)
                }
            // While fullscreen, a card with no error and no Chromium pane falls through to the
            // name and Play view.
            mine && !isFullscreen.value && player != null -> {
                VideoPlayerSurface(player, Modifier.fillMaxSize())
                AnimatedPlayPauseButton(isPlaying, isInline = false) { GlobalMediaPlayer.toggleVideoPlayPause() }
                Row(Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MuteButton(isMuted, controllerVisible = true) { GlobalMediaPlayer.toggleVideoMute() }
                    FullScreenButton(isFullscreen) { GlobalMediaPlayer.toggleFullscreen() }
                }
            }
            else -> {
                // File name from the url: a/b/clip.mp4?t=5 gives clip.mp4.
                Text(
                    url.substringBefore('?').substringAfterLast('/'),
                    color = Color.LightGray,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                )
                AnimatedPlayPauseButton(isPlaying, Modifier.size(72.dp), isInline = false) {
                    // Goes to Chromium when an engine exists and ChromiumVideoRoute.routes accepts
                    // the url; otherwise it hands PlayVideo7 a one-item list at index 0.
                    if (engine != null && ChromiumVideoRoute.routes(url)) inChromium = true else PlayVideo7(listOf(url), 0, 0f)
                }
            }
        }
    }
}
