package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.audio.PlayableLayout
import com.bririria.amethyst.commons.audio.WaveformData
import com.bririria.amethyst.commons.audio.mediaFormatLabel
import com.bririria.amethyst.commons.audio.player.AudioCardInfo
import com.bririria.amethyst.commons.audio.player.AudioPlaybackUi
import com.bririria.amethyst.commons.audio.player.PlayableMediaCard
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.service.media.MediaPlaybackState

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Inline desktop audio player built on the shared [PlayableMediaCard].
 *
 * ## Shared-state caveat
 *
 * [GlobalMediaPlayer] exposes a single [MediaPlaybackState] for audio
 * app-wide, so this player is in one of these states:
 *
 *   - No track loaded → [AudioPlaybackUi.idle]; play calls [playAudio].
 *   - This track is loaded (`audioState.url == url`) → mirror the
 *     [MediaPlaybackState]; play toggles play/pause; seeking proxies
 *     to [seekAudio].
 *   - Another track is loaded → [AudioPlaybackUi.idle]; play swaps this
 *     track in.
 */
@Composable
fun AudioPlayer(
    url: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    artist: String? = null,
    mimeType: String? = null,
    waveform: WaveformData? = null,
    artworkUrl: String? = null,
    seed: String = url,
    shape: Shape = RoundedCornerShape(16.dp),
) {
    // The initial value is taken from the current global state, so a card whose track is already
    // loaded does not show idle for its first frame.
    val audioState =
        remember(url) {
            // Projecting to this url before distinctUntilChanged means progress ticks of another
            // loaded track map to the same idle value and cause no recomposition here. Keyed on
            // url so the flow is not rebuilt on every recomposition.
            GlobalMediaPlayer.audioState.map { global -> global.playbackFor(url) }.distinctUntilChanged()
        }.collectAsState(initial = GlobalMediaPlayer.audioState.value.playbackFor(url))

    val info =
        remember(url, title, artist, mimeType, waveform, artworkUrl, seed) {
            // Duration stays null here and comes from the playback state once the track is loaded.
            AudioCardInfo(
                title = title,
                artist = artist,
                formatLabel = mediaFormatLabel(mimeType = mimeType, url = url),
                duration = null,
                seed = seed,
                waveform = waveform?.wave,
                artworkUrl = artworkUrl,
            )
        }

    PlayableMediaCard(
        layout = if (artworkUrl != null) PlayableLayout.AUDIO_COVER else PlayableLayout.AUDIO_WAVEFORM,
        info = info,
        playback = audioState.value,
        onPlayPause = {
            val current = GlobalMediaPlayer.audioState.value
            if (current.url == url) {
                // The check reads the global state at click time, not the collected value, so a
                // track swapped in since the last recomposition is not toggled.
                GlobalMediaPlayer.toggleAudioPlayPause()
            } else {
                GlobalMediaPlayer.playAudio(url)
            }
        },
        onSeek = { fraction ->
            if (GlobalMediaPlayer.audioState.value.url == url) {
                // Seeks are dropped unless this track is loaded, so dragging an idle card never
                // moves another track's position.
                GlobalMediaPlayer.seekAudio(fraction)
            }
        },
        modifier = modifier,
        shape = shape,
    )
}

/**
 * Project the global single-track [MediaPlaybackState] to the
 * [AudioPlaybackUi] surface for this composable's [url]: the state is
 * mirrored when [url] is the loaded track, otherwise the player is
 * [AudioPlaybackUi.idle]. A non-positive duration is reported as unknown.
 */
internal fun MediaPlaybackState.playbackFor(url: String): AudioPlaybackUi =
    if (this.url == url) {
        AudioPlaybackUi(
            isPlaying = isPlaying,
            progress = currentTime,
            totalDuration = duration.takeIf { it > 0L },
            error = error,
        )
    } else {
        AudioPlaybackUi.idle
    }
