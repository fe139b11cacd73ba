package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.mutableStateMapOf

import com.bririria.amethyst.desktop.platform.PlatformInfo

import kotlin.math.abs

/**
 * Remembers the pixel aspect ratio and display ratio reported for each video URL, and on hosts
 * whose engine ignores the pixel aspect ratio, supplies the display ratio to use instead.
 */
object VideoPixelAspect {
    // On Linux the engine does not apply the pixel aspect ratio itself.
    private val engineIgnoresIt: Boolean = PlatformInfo.host.isLinux

    // Both ratios of one reported shape, kept together.
    private class Shape(
        val pixelWidthHeightRatio: Float,
        val displayRatio: Float,
    )

    // Keyed by URL.
    private val known = mutableStateMapOf<String, Shape>()

    fun record(
        url: String,
        pixelWidthHeightRatio: Float,
        displayRatio: Float,
    ) {
        // Rejects zero, negatives, NaN (every comparison is false) and infinities.
        if (!usable(pixelWidthHeightRatio) || !usable(displayRatio)) return
        // A (nearly) square pixel needs no correction.
        if (abs(pixelWidthHeightRatio - 1f) <= 0.01f) return

        // A state map, so Compose readers of this URL recompose when a shape arrives.
        known[url] = Shape(pixelWidthHeightRatio, displayRatio)
    }

    fun get(url: String): Float? = known[url]?.pixelWidthHeightRatio

    /**
     * On a host whose engine ignores the pixel aspect ratio, the recorded display ratio for [url];
     * otherwise, or when nothing was recorded, [engineRatio].
     */
    fun displayRatio(
        url: String?,
        engineRatio: Float,
    ): Float {
        if (!engineIgnoresIt) return engineRatio
        // A null URL or one with nothing recorded falls back to the engine's ratio.
        return url?.let { known[it]?.displayRatio } ?: engineRatio
    }

    private fun usable(ratio: Float): Boolean = ratio > 0f && abs(ratio) <= Float.MAX_VALUE
}
