/*
 * Implements the OFF style by ignoring the spectrum and palette and drawing nothing.
 */
package com.bririria.amethyst.commons.audio.renderers

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.audio.Spectrum
import com.bririria.amethyst.commons.audio.VisualizerPalette
import com.bririria.amethyst.commons.audio.VisualizerRenderer
import com.bririria.amethyst.commons.audio.VisualizerStyle
import kotlinx.coroutines.flow.Flow

object OffRenderer : VisualizerRenderer {
    override val style = VisualizerStyle.OFF

    @Composable
    override fun Render(
        spectrum: Flow<Spectrum>,
        palette: VisualizerPalette,
        modifier: Modifier,
    ) {
        // The empty Box still applies the modifier, so any size or padding it sets still takes up
        // layout space.
        Box(modifier)
    }
}
