package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.SpectrumCanvas
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import com.bririria.amethyst.commons.audio.wrapHue
import kotlinx.coroutines.flow.Flow
import kotlin.math.sin

/** Soft curtains hanging from the top, one per band, their length the band's level, drifting in hue with time. */
object AuroraRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.AURORA

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        SpectrumCanvas(spectrum, palette, modifier) { bins, t, pal ->
            if (bins.isEmpty()) return@SpectrumCanvas
            val width = size.width / bins.size
            for (i in bins.indices) {
                val length = bins[i].coerceIn(0f, 1f) * size.height
                if (length <= 0f) continue
                val hue = wrapHue(pal.midHue + 30f * sin(t * 0.5f + i * 0.3f))
                drawRect(
                    Brush.verticalGradient(
                        listOf(Color.hsl(hue, pal.saturation, pal.lightness, 0.7f), Color.Transparent),
                        startY = 0f,
                        endY = length,
                    ),
                    topLeft = Offset(i * width, 0f),
                    size = Size(width, length),
                )
            }
        }
    }
}
