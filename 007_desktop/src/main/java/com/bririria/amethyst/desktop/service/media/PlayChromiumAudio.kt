package com.bririria.amethyst.desktop.service.media

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mirrors a Chromium audio session into the audio state: a failed session is
 * reported as an error, and its clock drives progress. The stored volume is
 * applied once, after a duration is known, unless it is already 100.
 */
suspend fun CoroutineScope.playChromiumAudio(
    volume: Int,
    opened: ChromiumMediaSession,
    url: String,
) {
    // Collected in a child coroutine, since the clock collection below suspends until its flow
    // ends.
    launch { opened.state.collect(ChromiumStateFailedCollector(opened)) }
    val volumeApplied = Ref.BooleanRef()
    // At 100 no change is needed, so it counts as already applied.
    volumeApplied.element = volume == 100
    opened.clock.collect(ChromiumClockCollector(opened, volumeApplied, url))
}
