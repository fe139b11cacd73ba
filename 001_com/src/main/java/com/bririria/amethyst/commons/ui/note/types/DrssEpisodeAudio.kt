package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.amethyst.desktop.ui.media.AudioPlayer
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/** How often, in seconds of play, the listener's place is saved while an episode plays. */
private const val SAVE_EVERY_SECONDS = 15L

/** An episode's cover at [size], or [fallback] while there is no picture. */
@Composable
fun DrssCover(
    url: String?,
    size: Dp,
    fallback: MaterialSymbol,
    accountViewModel: AccountViewModel,
) {
    val modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp))
    if (url == null) {
        Icon(symbol = fallback, contentDescription = null, modifier = modifier, tint = MaterialTheme.colorScheme.primary)
    } else {
        MyAsyncImage(imageUrl = url, contentDescription = null, contentScale = ContentScale.Crop, mainImageModifier = modifier, accountViewModel = accountViewModel)
    }
}

/**
 * The player of a DRSS episode's audio (its `imeta` audio). With [autoPlay] it starts the episode
 * at the listener's kept place; while it plays, the place is saved (on pause, every
 * [SAVE_EVERY_SECONDS] s, and as a completed play at the end, which calls [onEnded]).
 */
@Composable
fun DrssEpisodeAudio(
    note: AddressableNote,
    episode: LongFormContentEvent,
    accountViewModel: AccountViewModel,
    autoPlay: Boolean,
    onEnded: () -> Unit,
) {
    val audio = remember(episode) { episode.episodeAudio() } ?: return
    val account = accountViewModel.account
    val ended = rememberUpdatedState(onEnded)
    LaunchedEffect(audio.url, autoPlay) {
        if (!autoPlay || GlobalMediaPlayer.audioState.value.url == audio.url) return@LaunchedEffect
        GlobalMediaPlayer.playAudio(audio.url)
        val resumeAt = account.drss.progressOf(note.address)?.position() ?: return@LaunchedEffect
        if (resumeAt <= 0) return@LaunchedEffect
        val loaded = GlobalMediaPlayer.audioState.first { it.url != audio.url || it.duration > 0 }
        if (loaded.url == audio.url) GlobalMediaPlayer.seekAudio(resumeAt * 1000f / loaded.duration)
    }
    LaunchedEffect(audio.url) {
        var wasPlaying = false
        var savedAt = -1L
        GlobalMediaPlayer.audioState.filter { it.url == audio.url }.collect { state ->
            val seconds = state.currentTime / 1000
            val duration = (state.duration / 1000).takeIf { it > 0 }
            val atEnd = duration != null && seconds >= duration - 1
            val save =
                when {
                    wasPlaying && !state.isPlaying && atEnd -> true
                    wasPlaying && !state.isPlaying -> seconds != savedAt
                    state.isPlaying -> seconds - savedAt >= SAVE_EVERY_SECONDS || seconds < savedAt
                    else -> false
                }
            if (save) {
                savedAt = seconds
                accountViewModel.reportSignerErrors { account.drss.saveProgress(note, seconds, duration, atEnd && !state.isPlaying, account) }
                if (atEnd && !state.isPlaying) ended.value()
            }
            wasPlaying = state.isPlaying
        }
    }
    AudioPlayer(url = audio.url, title = episode.title(), mimeType = audio.mimeType, artworkUrl = episode.image())
}

/** A DRSS episode in a note card: the article card, the listener's place in it, and its player. */
@Composable
fun DrssEpisode(
    note: Note,
    episode: LongFormContentEvent,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RenderLongFormContent(note, accountViewModel, nav)
        val addressable = note as? AddressableNote ?: return@Column
        DrssHeardBadge(addressable, episode, accountViewModel)
        DrssEpisodeAudio(addressable, episode, accountViewModel, autoPlay = false, onEnded = {})
    }
}
