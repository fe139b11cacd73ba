package com.bririria.amethyst.commons.audio

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.flow.Flow

/**
 * Shared render scaffold for spectrum visualizers. Keeps two pieces of state:
 *
 *  1. **Peak-hold smoothed bins** — rises with the incoming value, decays by [decay]
 *     × previous.
 *  2. **Accumulated time (seconds)** — advances from `withFrameMillis` while [animated]
 *     is set.
 *
 * The [draw] callback runs inside a `Canvas`, receiving the current smoothed bins and
 * the accumulated time (0 when not animated) alongside the caller's [palette].
 */
@Composable
fun SpectrumCanvas(
    spectrum: Flow<Spectrum>,
    palette: VisualizerPalette,
    modifier: Modifier,
    decay: Float = 0.85f,
    animated: Boolean = true,
    draw: DrawScope.(bins: FloatArray, time: Float, palette: VisualizerPalette) -> Unit,
) {
    var smoothed by remember { mutableStateOf(FloatArray(0)) }
    // Restarts on a new flow or decay value, which drops the smoothing history.
    LaunchedEffect(spectrum, decay) {
        var prev = FloatArray(0)
        spectrum.collect { spec ->
            val next =
                FloatArray(spec.bins.size) { i ->
                    val decayed = if (i < prev.size) prev[i] * decay else 0f
                    // Peak hold: with decay 0.85, a previous 1.0 shows as 0.85 against an incoming
                    // 0.5. Bins that are new this frame start at 0.
                    if (spec.bins[i] > decayed) spec.bins[i] else decayed
                }
            // A new array each frame changes the state reference, which is what triggers a redraw.
            smoothed = next
            prev = next
        }
    }

    var timeSec by remember { mutableStateOf(0f) }
    if (animated) {
        LaunchedEffect(Unit) {
            var last = 0L
            while (true) {
                // The first frame only records its timestamp, so time starts at 0 rather than at
                // the raw frame clock.
                withFrameMillis { t ->
                    if (last != 0L) timeSec += (t - last) / 1000f
                    last = t
                }
            }
        }
    }

    Canvas(modifier = modifier) {
        draw(smoothed, if (animated) timeSec else 0f, palette)
    }
}
