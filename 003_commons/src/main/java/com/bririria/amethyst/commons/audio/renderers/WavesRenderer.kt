package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.SpectrumCanvas
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import com.bririria.amethyst.commons.audio.wrapHue
import kotlinx.coroutines.flow.Flow
import kotlin.math.sin

/**
 * Layered flowing shapes (ribbons).
 * Three stacked bands (low/mid/high) of the spectrum curve, each with a slow
 * "shimmer" so they ripple and overlap like layered energy.
 *
 * Every path and gradient brush is hoisted out of the per-frame draw, so the SpectrumCanvas draw
 * lambda allocates nothing.
 */
object WavesRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.WAVES

    /** A band of the curve: which slice of the spectrum, which palette hue, peak amplitude, and a phase offset so bands don't sync. */
    private class Layer(
        val lo: Float,
        val hi: Float,
        val hue: (VisualizerPalette) -> Float,
        val amp: Float,
        val phase: Float,
    )

    /**
     * The slices overlap (0–0.40, 0.20–0.75, 0.50–1.00), so neighbouring bands trace shared parts
     * of the spectrum.
     */
    private val layers =
        listOf(
            Layer(0f, 0.40f, { it.lowHue }, 1.0f, 0f),
            Layer(0.20f, 0.75f, { it.midHue }, 0.9f, 1.5f),
            Layer(0.50f, 1.00f, { it.highHue }, 0.8f, 3.0f),
        )

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        // Path + gradient brush allocated once and reset/reused each frame: the draw lambda below
        // then does no per-frame allocation.
        val paths = remember { layers.map { Path() } }
        // The brushes are rebuilt only when the palette changes.
        val brushes =
            remember(palette) {
                layers.map { layer ->
                    val hue = wrapHue(layer.hue(palette))
                    Brush.verticalGradient(
                        *arrayOf(
                            0f to Color.hsl(hue, palette.saturation, palette.lightness, 0.85f),
                            1f to Color.hsl(hue, palette.saturation, palette.lightness * 0.8f, 0.05f),
                        ),
                    )
                }
            }

        SpectrumCanvas(spectrum, palette, modifier) render@{ bins, t, _ ->
            if (bins.isEmpty()) return@render
            val n = bins.size
            val w = size.width
            val h = size.height

            layers.forEachIndexed { idx, layer ->
                val path = paths[idx]
                path.reset()
                // Starting and ending on the bottom edge lets close() fill the area under the
                // curve.
                path.moveTo(0f, h)
                var x = 0f
                while (x <= w) {
                    val f = x / w
                    // Shimmer: a slow sine breathing on the width and shifted by phase — the "alive"/layered feel.
                    val shimmer = 1f + 0.06f * sin(f * 12f + layer.phase + t * 1.5f)
                    val range = layer.hi - layer.lo
                    val mapped = layer.lo + range * f
                    // Linear interpolation between adjacent spectrum bins for a smooth curve.
                    val pos = mapped * (n - 1)
                    // With n = 64 and mapped = 0.5, pos = 31.5, so bins 31 and 32 are blended half
                    // and half. The clamps keep both indices in range; at the last bin, or when n
                    // = 1, nx equals j and the value is that bin unchanged.
                    val j = pos.toInt().coerceIn(0, n - 1)
                    val nx = (j + 1).coerceAtMost(n - 1)
                    val v = bins[j] + (bins[nx] - bins[j]) * (pos - j)
                    val amp = v * layer.amp * shimmer
                    // Clamping keeps the amplitude in 0..1 even after the shimmer boost, so the
                    // peak stays at 92% of the height.
                    path.lineTo(x, h - amp.coerceIn(0f, 1f) * h * 0.92f)
                    // Sampling every 4 px can stop short of w; the lineTo to (w, h) below finishes
                    // the right edge.
                    x += 4f
                }
                path.lineTo(w, h)
                path.close()
                // Plus blending adds the colours, so the overlapping ribbons brighten where they
                // cross.
                drawPath(path, brushes[idx], blendMode = BlendMode.Plus)
            }
        }
    }
}
