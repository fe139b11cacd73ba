package com.bririria.amethyst.desktop.service.media

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.ranges.coerceIn

/**
 * Mirrors the Chromium session clock into the audio state for [url]: playing
 * and buffering flags, duration, current time and progress as a 0..1 position.
 * The stored volume is applied once the session reports a duration.
 */
class ChromiumClockCollector(
    private val opened: ChromiumMediaSession,
    private val volumeApplied: Ref.BooleanRef,
    private val url: String,
) : FlowCollector<ChromiumMediaSession.Clock> {
    override suspend fun emit(value: ChromiumMediaSession.Clock) {
        // Emissions from a replaced session are ignored.
        if (GlobalMediaPlayer.chromiumAudio === opened) {
            if (!volumeApplied.element && value.durationMillis > 0) {
                // The stored volume and the session both take 0..1.
                opened.setVolume(GlobalMediaPlayer._audioState.value.volume)
                volumeApplied.element = true
            }
            GlobalMediaPlayer._audioState.update {
                // The state may already belong to another url, so it is left unchanged.
                if (it.url != url) {
                    return@update it
                } else {
                    // A non-positive duration keeps the last known one.
                    val duration = if (value.durationMillis > 0) value.durationMillis else it.duration
                    // Paused clears both flags. Position e.g. 30000 / 120000 ms = 0.25, clamped to
                    // 0..1.
                    it.copy(
                        isPlaying = !value.paused && !value.waiting,
                        isBuffering = !value.paused && value.waiting,
                        position = if (duration > 0) (value.currentMillis.toFloat() / duration).coerceIn(0f, 1f) else it.position,
                        duration = duration,
                        currentTime = value.currentMillis,
                    )
                }
            }
        }
    }
}
