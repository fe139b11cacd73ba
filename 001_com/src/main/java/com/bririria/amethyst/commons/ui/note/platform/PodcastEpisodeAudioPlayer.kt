package com.bririria.amethyst.commons.ui.note.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.ui.media.AudioPlayer
import com.bririria.quartz.podcasts.PodcastAudio

/** A podcast episode's audio (or video file, played for its sound) as the window's audio card, clipped by [shape]. */
@Composable
fun PodcastEpisodeAudioPlayer(
    audio: PodcastAudio,
    note: Note,
    title: String?,
    imageUrl: String?,
    shape: Modifier,
    accountViewModel: AccountViewModel,
) {
    AudioPlayer(url = audio.url, modifier = shape, title = title, artist = note.author?.toBestDisplayName(), mimeType = audio.mimeType, artworkUrl = imageUrl, seed = note.idHex)
}
