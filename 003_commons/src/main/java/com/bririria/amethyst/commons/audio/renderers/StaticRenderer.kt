/*
 * Draws the spectrum as a polyline of straight segments in one colour. Bins are spread evenly from
 * the left edge to the right, and each bin's height is measured up from the bottom. SpectrumCanvas
 * gets a decay of zero and animation turned off, so each frame shows the latest spectrum exactly
 * as it arrives.
 */
package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.SpectrumCanvas
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import com.bririria.amethyst.commons.audio.wrapHue
import kotlinx.coroutines.flow.Flow

/** The spectrum as a still line across the middle hue, with no motion of its own and no peak hold. */
object StaticRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.STATIC

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        SpectrumCanvas(spectrum, palette, modifier, decay = 0f, animated = false) { bins, _, pal ->
            if (bins.size < 2) return@SpectrumCanvas
            val color = Color.hsl(wrapHue(pal.midHue), pal.saturation, pal.lightness)
            // With 5 bins on a 400-wide canvas the step is 100, so the points sit at x 0, 100,
            // 200, 300 and 400.
            val step = size.width / (bins.size - 1)
            for (i in 1 until bins.size) {
                // Each bin is clamped to 0..1 and flipped, so 1 reaches the top edge and 0 the
                // bottom.
                val from = Offset((i - 1) * step, size.height * (1f - bins[i - 1].coerceIn(0f, 1f)))
                val to = Offset(i * step, size.height * (1f - bins[i].coerceIn(0f, 1f)))
                drawLine(color, from, to, strokeWidth = 2f)
            }
        }
    }
}
