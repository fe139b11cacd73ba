/*
 * Latches a one-way release for a starting play, from HOLD to RELEASE.
 */
package com.bririria.amethyst.desktop.service.media

/**
 * Tells whether a play is still starting, seen from its url's states: it holds until the engine
 * plays without buffering, and lets go for good then, or at once when the user paused or the play
 * failed.
 */
class BackgroundOpenGate {
    enum class Verdict { HOLD, RELEASE }

    private var released = false

    fun check(
        state: MediaPlaybackState,
        pauseRequested: Boolean,
    ): Verdict {
        // Once any release condition is seen, released stays true, so later buffering or resuming
        // still returns RELEASE.
        if (pauseRequested || state.error != null || (state.isPlaying && !state.isBuffering)) released = true
        return if (released) Verdict.RELEASE else Verdict.HOLD
    }
}
