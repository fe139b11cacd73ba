/*
 * Forwards player and URL to GlobalMediaPlayer.publishShape; playVideoBody launches it in its own
 * coroutine.
 */
package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

internal suspend fun playVideoPublishShape(
    player: VideoPlayerState,
    url: String,
) {
    GlobalMediaPlayer.publishShape(player, url)
}
