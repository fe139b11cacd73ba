package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.SpectrumCanvas
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import com.bririria.amethyst.commons.audio.wrapHue
import kotlinx.coroutines.flow.Flow
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Bars around a circle, one per band, growing outwards and slowly turning. */
object RadialRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.RADIAL

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        SpectrumCanvas(spectrum, palette, modifier) { bins, t, pal ->
            if (bins.isEmpty()) return@SpectrumCanvas
            val radius = min(size.width, size.height) / 4f
            val reach = radius
            for (i in bins.indices) {
                val angle = (i.toFloat() / bins.size) * 2f * Math.PI.toFloat() + t * 0.2f
                val length = bins[i].coerceIn(0f, 1f) * reach
                if (length <= 0f) continue
                val hue = pal.lowHue + (pal.highHue - pal.lowHue) * i / bins.size
                val from = Offset(center.x + cos(angle) * radius, center.y + sin(angle) * radius)
                val to = Offset(center.x + cos(angle) * (radius + length), center.y + sin(angle) * (radius + length))
                drawLine(Color.hsl(wrapHue(hue), pal.saturation, pal.lightness), from, to, strokeWidth = 3f, cap = StrokeCap.Round)
            }
        }
    }
}
