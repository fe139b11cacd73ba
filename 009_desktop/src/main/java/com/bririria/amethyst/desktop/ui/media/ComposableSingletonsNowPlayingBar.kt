/*
 * Holds three small icon lambdas for a now-playing bar: save, fullscreen and stop. All share a 16
 * dp size and pass no tint, so their color is whatever default Icon applies.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** Static wrapper class for Compose lambdas. */
object ComposableSingletonsNowPlayingBar {
    @JvmField
    var lambda_431133525: @Composable () -> Unit =
        @Composable {
            Icon(MaterialSymbols.Save, contentDescription = "Save", modifier = Modifier.size(16.dp))
        }

    @JvmField
    var lambda1445668613: @Composable () -> Unit =
        @Composable {
            Icon(MaterialSymbols.Fullscreen, contentDescription = "Fullscreen", modifier = Modifier.size(16.dp))
        }

    @JvmField
    var lambda1384353964: @Composable () -> Unit =
        @Composable {
            // The Close symbol stands for stop here, so only the content description names the
            // action.
            Icon(MaterialSymbols.Close, contentDescription = "Stop", modifier = Modifier.size(16.dp))
        }
}
