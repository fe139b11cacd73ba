/*
 * Shows the current compression preset as a chip that cycles through CompressorQuality's slider
 * positions, plus a reset button whenever the position is off the default. The caller owns the
 * position and receives every change through onPositionChange.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.bririria.amethyst.commons.service.uploads.CompressorQuality

/** The chosen compression preset as a chip (a click steps to the next one), and "Reset to default" when another is chosen. */
@Composable
fun QualitySelectorChip(
    position: Int,
    onPositionChange: (Int) -> Unit,
) {
    val steps = CompressorQuality.sliderSteps
    Row(verticalAlignment = Alignment.CenterVertically) {
        AssistChip(
            onClick = { onPositionChange((position + 1) % steps.size) },
            label = { Text(CompressorQuality.fromSlider(position).name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
        )
        if (position != CompressorQuality.defaultPosition) {
            TextButton(onClick = { onPositionChange(CompressorQuality.defaultPosition) }, content = { ComposableSingletonsQualitySelectorChip.lambda_273950650() })
        }
    }
}
