package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

/**
 * True once [engine] is no longer in the set of engines still opening.
 */
internal class OpenStartedCheck(private val engine: VideoPlayerState) {
    /**
     * An empty set means nothing is opening, so this returns true.
     */
    fun invoke(it: Set<VideoPlayerState>): Boolean = engine !in it
}
