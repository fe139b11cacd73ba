/*
 * Delegates the seek to GlobalMediaPlayer without checking or converting the millisecond position.
 */
package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.audio.AudioPlayer

/** Seeks [player] to [startMillis]. */
suspend fun playAudioSeek(
    player: AudioPlayer,
    startMillis: Long,
) {
    GlobalMediaPlayer.seekAudioTo(player, startMillis)
}
