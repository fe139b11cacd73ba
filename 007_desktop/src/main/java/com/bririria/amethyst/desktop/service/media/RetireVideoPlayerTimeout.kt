package com.bririria.amethyst.desktop.service.media

import kotlinx.coroutines.withTimeoutOrNull

/**
 * withTimeoutOrNull absorbs the timeout, so revocation always runs after three seconds at most.
 */
private suspend fun retireVideoPlayerTimeout(
    session: String,
    url: String,
) {
    // Give the poster up to three seconds to have its bytes held before cutting downloads off.
    withTimeoutOrNull(3000L) { awaitPosterRelease(url) }
    // Revoke the session's relay access.
    MediaRelay.revoke(session)
    // Logged after the grace.
    VideoTimeline.mark(url) {
        "engine retired, downloads cut off after the poster grace " +
            "(poster bytes held: ${GlobalMediaPlayer.posterBytesHeld(url)})"
    }
}
