/*
 * Supplies three icon lambdas for a media attachment row: paste, attach media and remove. Each
 * sits in a field of this object, so every caller reads one shared lambda instance.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** Static wrapper class for Compose lambdas. */
object ComposableSingletonsMediaAttachmentRow {
    @JvmField
    var lambda_1573570237: @Composable () -> Unit =
        @Composable {
            // The primary tint is read from MaterialTheme at composition, so it follows the
            // enclosing theme.
            Icon(symbol = MaterialSymbols.ContentPaste, contentDescription = "Paste from clipboard", tint = MaterialTheme.colorScheme.primary)
        }

    @JvmField
    var lambda1845513690: @Composable () -> Unit =
        @Composable {
            Icon(symbol = MaterialSymbols.AttachFile, contentDescription = "Attach media", tint = MaterialTheme.colorScheme.primary)
        }

    @JvmField
    var lambda_1311573937: @Composable () -> Unit =
        @Composable {
            // Unlike the two action icons, this one uses the error color and a fixed 16 dp size.
            Icon(MaterialSymbols.Close, contentDescription = "Remove", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
        }
}
