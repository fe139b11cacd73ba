/*
 * Keeps two white icon lambdas for video controls, a large play icon and a smaller fullscreen one,
 * each held in a shared field.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** Static wrapper class for Compose lambdas. */
object ComposableSingletonsVideoControls {
    @JvmField
    var lambda1629811432: @Composable () -> Unit =
        @Composable {
            // White is fixed rather than read from the theme, so the icon keeps the same color
            // under any enclosing theme.
            Icon(MaterialSymbols.PlayArrow, contentDescription = "Play", modifier = Modifier.size(48.dp), tint = Color.White)
        }

    @JvmField
    var lambda376544349: @Composable () -> Unit =
        @Composable {
            Icon(MaterialSymbols.Fullscreen, contentDescription = "Fullscreen", modifier = Modifier.size(20.dp), tint = Color.White)
        }
}
