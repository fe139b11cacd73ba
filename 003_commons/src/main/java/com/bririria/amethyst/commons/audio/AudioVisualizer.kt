package com.bririria.amethyst.commons.audio

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.Flow

/**
 * Renders an audio spectrum according to [style]. Picks the matching renderer from
 * [VisualizerRegistry] and lets it draw [spectrum] against [palette].
 */
@Composable
fun AudioVisualizer(
    style: VisualizerStyle,
    spectrum: Flow<Spectrum>,
    modifier: Modifier = Modifier,
    palette: VisualizerPalette = VisualizerPalette.DEFAULT,
) {
    // An unregistered style falls back to OffRenderer, so this lookup never throws; the renderer
    // does all drawing.
    VisualizerRegistry
        .forStyle(style)
        .Render(spectrum, palette, modifier)
}
