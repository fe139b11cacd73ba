/*
 * Suspends until the engine reports an aspect ratio worth trusting, ignoring a 16:9 value the
 * decoded size does not support.
 */
package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

import kotlin.math.abs

private suspend fun videoRatio(engine: VideoPlayerState): Float =
    snapshotFlow {
        val w = engine.metadata.width ?: 0
        val h = engine.metadata.height ?: 0
        val aspect = engine.aspectRatio
        // A 16:9 ratio only counts when the decoded size explains it.
        when {
            // A missing or zero size emits null, so the flow keeps waiting.
            w <= 0 || h <= 0 -> null
            abs(aspect - 16f / 9f) > 0.01f -> aspect
            // 1920x1080 gives 1.778 and passes, while 640x480 with aspect 1.778 waits.
            abs(w.toFloat() / h - 16f / 9f) < 0.01f -> aspect
            else -> null
        }
    }.filterNotNull().first()
