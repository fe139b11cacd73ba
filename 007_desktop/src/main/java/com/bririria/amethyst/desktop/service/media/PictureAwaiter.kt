package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Waits until the engine has the media and, for cacheable videos, until the
 * poster bytes for [url] are held.
 */
internal class PictureAwaiter(
    private val url: String,
    private val engine: VideoPlayerState,
) {
    /**
     * Never returns false; it returns only once the media and, if needed, the poster are ready.
     */
    suspend operator fun invoke(): Boolean {
        // snapshotFlow emits the current value first, so this resumes at once if the media is
        // already there.
        snapshotFlow { engine.hasMedia }.first { it }

        // not cacheable → no poster to wait for
        if (!VideoDiskCache.cacheable(url)) return true

        // poll until the poster bytes are held
        while (!GlobalMediaPlayer.posterBytesHeld(url)) delay(FRAME)
        return true
    }

    private companion object {
        /**
         * Poll interval in milliseconds between poster checks.
         */
        const val FRAME = 200L
    }
}
