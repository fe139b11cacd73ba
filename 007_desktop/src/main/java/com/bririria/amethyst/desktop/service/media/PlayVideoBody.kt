package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.playVideoBody(
    player: VideoPlayerState,
    url: String,
    startAt: Float,
    chosen: Boolean,
) {
    // A cacheable video is read through the local relay, whose session the follower keeps in the foreground.
    val since = System.currentTimeMillis()
    val session = MediaRelay.relayUrlFor(url)
    val opened = GlobalMediaPlayer.openSource(player, url, GlobalMediaPlayer._videoState, source = session ?: url) { GlobalMediaPlayer.videoDownloading = it }
    // A failed open leaves nothing to publish or seek, so stop here.
    if (!opened) {
        session?.let(MediaRelay::revoke)
        return
    }
    if (session != null) {
        launch {
            try {
                ForegroundFollower(player, url, since, session)(this)
            } finally {
                MediaRelay.revoke(session)
            }
        }
    }
    launch { playVideoPublishShape(player, url) }
    // Wait until the engine reports media before seeking or restoring the position.
    snapshotFlow { player.hasMedia }.first(::isTrue)
    // startAt is scaled by 1000, so 2.5 becomes 2500f; zero restores the saved position instead.
    if (startAt > 0f) player.seekTo(startAt * 1000f) else GlobalMediaPlayer.restorePosition(player, url, chosen)
}
