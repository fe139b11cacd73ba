/*
 * Draws one rounded bar per spectrum value, spread evenly across the canvas width and mirrored
 * above and below the vertical midline. SpectrumCanvas supplies the values, draw scope and palette
 * for each frame, and is called with decay set to 0. Each bar's colour runs from the palette's mid
 * hue toward its high hue, left to right.
 */
package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.SpectrumCanvas
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import com.bririria.amethyst.commons.audio.wrapHue
import kotlinx.coroutines.flow.Flow

object BarsRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.BARS

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        SpectrumCanvas(spectrum, palette, modifier, decay = 0f) { values, _, pal ->
            if (values.isEmpty()) return@SpectrumCanvas
            val barCount = values.size
            val gap = 2f
            val totalGap = gap * (barCount - 1)
            // Gaps are taken out before dividing. For example, width 100 with 10 bars leaves 100
            // minus 18 of gaps, so each bar is 8.2 wide.
            val barWidth = (size.width - totalGap) / barCount
            if (barWidth <= 0f) return@SpectrumCanvas
            val center = size.height / 2f
            // The corner radius is half the bar width, capped at 3.
            val radius = CornerRadius(barWidth.coerceAtMost(6f) / 2f, barWidth.coerceAtMost(6f) / 2f)

            for (i in 0 until barCount) {
                // Bars grow symmetrically up and down from the vertical center
                val h = values[i].coerceIn(0f, 1f) * ((size.height / 2f) - 2f)
                if (h <= 0f) continue
                // The fraction runs from 0 to (n-1)/n, so the last bar stops short of highHue.
                // With 4 bars it is 0, 0.25, 0.5, 0.75.
                val frac = i.toFloat() / barCount.toFloat()
                val hue = pal.midHue + (pal.highHue - pal.midHue) * frac
                val color =
                    Color.hsl(
                        hue = wrapHue(hue),
                        saturation = pal.saturation,
                        lightness = pal.lightness,
                    )
                val left = i * (barWidth + gap)
                // The rectangle is 2h tall from center minus h, so it spans center ± h.
                val top = center - h

                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, h * 2f),
                    cornerRadius = radius,
                )
            }
        }
    }
}
