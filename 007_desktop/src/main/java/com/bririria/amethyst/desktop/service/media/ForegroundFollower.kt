/*
 * Follows one play of [url]: it launches a main-thread job that marks when the engine gets the
 * media, then collects the shared video state with a ForegroundStateCollector.
 */
package com.bririria.amethyst.desktop.service.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Marks when the engine gets the media and follows the playback state of [url].
 */
internal class ForegroundFollower(
    private val player: VideoPlayerState,
    private val url: String,
    private val since: Long,
    private val session: String,
) {
    @Suppress("ktlint:standard:chain-method-continuation")
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch(Dispatchers.Main) { ForegroundMediaMark(player, url, since)() }

        // Created fresh on each call, so the gate, started flag and last buffering value are never
        // shared between plays.
        val gate = BackgroundOpenGate()
        val started = Ref.BooleanRef()
        val lastBuffering = Ref.ObjectRef<Boolean?>()
        GlobalMediaPlayer._videoState.collect(
            ForegroundStateCollector(url, lastBuffering, gate, session, started, since),
        )
    }
}
