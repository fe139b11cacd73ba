/*
 * Provides one shared lambda that draws the "Reset to default" label for a quality selector chip,
 * in small body text with the theme's on-surface-variant color.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Static wrapper class for a single Compose lambda. */
object ComposableSingletonsQualitySelectorChip {
    @JvmField
    var lambda_273950650: @Composable () -> Unit =
        @Composable {
            Text("Reset to default", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
}
