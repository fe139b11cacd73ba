package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.flow.first

/**
 * Marks on the timeline when the engine gets the media, unless it already
 * had it when this started.
 */
internal class ForegroundMediaMark(
    private val player: VideoPlayerState,
    private val url: String,
    private val since: Long,
) {
    suspend operator fun invoke() {
        // Media already present means there is no arrival to time, so nothing is marked.
        if (player.hasMedia) return

        snapshotFlow { player.hasMedia }.first { it }
        // The elapsed time counts from since, the moment of the play.
        VideoTimeline.mark(url) {
            "engine has the media: size ${player.metadata.width}x${player.metadata.height}, " +
                "${System.currentTimeMillis() - since} ms after the play"
        }
    }
}
