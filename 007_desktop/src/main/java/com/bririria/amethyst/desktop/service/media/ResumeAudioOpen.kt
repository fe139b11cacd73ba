/*
 * Suspends while GlobalMediaPlayer.openAudio opens the URL on the audio player, returning its
 * result.
 */
package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.audio.AudioPlayer

private suspend fun resumeAudioOpen(
    player: AudioPlayer,
    url: String,
) = GlobalMediaPlayer.openAudio(player, url)
