/*
 * Reacts to each emitted playback state for one play: it marks buffering changes for [url], tells
 * MediaRelay whether the session still counts as loading, and marks the first frame once. Its
 * state lives in Ref holders passed in by the caller, so it persists across emits.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.quartz.utils.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundStateCollector(
    private val url: String,
    private val lastBuffering: Ref.ObjectRef<Boolean?>,
    private val gate: BackgroundOpenGate,
    private val session: String,
    private val started: Ref.BooleanRef,
    private val since: Long,
) : FlowCollector<MediaPlaybackState> {
    override suspend fun emit(it: MediaPlaybackState) {
        // Marks only changes; the first state for url marks because the holder starts null, which
        // differs from either Boolean.
        if (it.url == url && lastBuffering.element != it.isBuffering) {
            lastBuffering.element = it.isBuffering
            VideoTimeline.mark(url) {
                "watched: buffering=${it.isBuffering} playing=${it.isPlaying} at ${it.currentTime} ms"
            }
        }

        // Still starting while the gate holds this url's open.
        val mustBeLoading = it.url == url && gate.check(it, GlobalMediaPlayer.videoPauseRequested) == BackgroundOpenGate.Verdict.HOLD

        MediaRelay.setForeground(session, mustBeLoading)

        // Fires once per play, when the clock moves and the gate no longer holds.
        if (!started.element && it.url == url && it.isPlaying && !mustBeLoading) {
            started.element = true
            Log.d("GlobalMediaPlayer") { "started url=$url in ${System.currentTimeMillis() - since} ms" }
            VideoTimeline.mark(url) {
                "first frame: clock moving, ${System.currentTimeMillis() - since} ms after the play"
            }
        }
    }
}
