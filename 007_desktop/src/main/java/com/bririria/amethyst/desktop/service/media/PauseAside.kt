package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pauses [player] once it is no longer the active player and is not being
 * retired, after a bounded wait (15 s) for it to finish loading. Errors from
 * the pause are ignored.
 */
suspend fun CoroutineScope.pauseAside(player: VideoPlayerState) {
    // Gives up after 15 s and goes on to the check below even if the player is still loading.
    withTimeoutOrNull(15_000L) {
        snapshotFlow { player.isLoading }.first { !it }
    }
    // Checked after the wait, because the player may have become active or been retired while
    // loading.
    if (player !== GlobalMediaPlayer.videoPlayer && player !in GlobalMediaPlayer.retiring) {
        runCatching { player.pause() }
    }
}
