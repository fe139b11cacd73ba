package com.bririria.amethyst.commons.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.Flow

/** One moment of a sound's spectrum: the level of each frequency band, low to high, each 0..1. */
@Immutable
class Spectrum(
    val bins: FloatArray,
)

/** The ways a spectrum can be drawn. */
enum class VisualizerStyle {
    OFF,
    BARS,
    WAVES,
    RADIAL,
    AURORA,
    STATIC,
}

/** The colours a visualizer draws with: hues (degrees) for the low, middle and high bands, and their saturation and lightness (0..1). */
@Immutable
data class VisualizerPalette(
    val lowHue: Float,
    val midHue: Float,
    val highHue: Float,
    val saturation: Float,
    val lightness: Float,
) {
    companion object {
        val DEFAULT = VisualizerPalette(lowHue = 260f, midHue = 300f, highHue = 340f, saturation = 0.7f, lightness = 0.6f)
    }
}

/** Draws a spectrum in one [style]. */
interface VisualizerRenderer {
    val style: VisualizerStyle

    @Composable
    fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    )
}

/** [hue] brought into 0..360 degrees, as a colour's hue must be: 370 is 10, -20 is 340. */
fun wrapHue(hue: Float): Float = ((hue % 360f) + 360f) % 360f
