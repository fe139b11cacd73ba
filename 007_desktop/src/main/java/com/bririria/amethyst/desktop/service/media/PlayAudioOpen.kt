/*
 * Suspends while GlobalMediaPlayer opens the audio, adding no logic of its own.
 */
package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.audio.AudioPlayer

/** Opens [url] on [player]. */
suspend fun playAudioOpen(
    player: AudioPlayer,
    url: String,
) {
    GlobalMediaPlayer.openAudio(player, url)
}
