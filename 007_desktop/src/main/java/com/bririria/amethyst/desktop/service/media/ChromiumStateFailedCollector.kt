/*
 * Stops audio playback and records an error when a Chromium session reports failure; other states
 * are ignored.
 */
package com.bririria.amethyst.desktop.service.media

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ChromiumStateFailedCollector(
    private val opened: ChromiumMediaSession,
) : FlowCollector<ChromiumMediaSession.State> {
    override suspend fun emit(value: ChromiumMediaSession.State) {
        // A failure from a session that is no longer the global audio player leaves state
        // untouched.
        if (value is ChromiumMediaSession.State.Failed && GlobalMediaPlayer.chromiumAudio === opened) {
            GlobalMediaPlayer._audioState.update {
                it.copy(
                    isPlaying = false,
                    isBuffering = false,
                    error = value.reason.ifBlank { "Can't play this audio" },
                )
            }
        }
    }
}
