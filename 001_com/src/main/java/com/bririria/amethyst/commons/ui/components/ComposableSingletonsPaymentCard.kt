/*
 * Holds one stored composable lambda that draws a copy icon sized by size18Modifier and tinted
 * with the theme's onSurfaceVariant color.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copy_to_clipboard
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.size18Modifier

internal object `ComposableSingletons$PaymentCardKt` {
    /**
     * The icon's content description is the localized copy-to-clipboard string, resolved through
     * stringRes on each composition, and this lambda draws no text beside it.
     */
    val `lambda$623961645`: @Composable () -> Unit = { Icon(symbol = MaterialSymbols.ContentCopy, contentDescription = stringRes(Res.string.copy_to_clipboard), modifier = size18Modifier, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}
