/*
 * Draws a MaterialSymbol with Material 3's Icon by passing along its vector; reading imageVector
 * here is what builds that vector the first time.
 */
package com.bririria.amethyst.commons.icons.symbols

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Draws [symbol] at the Material icon size, tinted with [tint] (the current content colour by
 * default). A null [contentDescription] marks the icon as decorative.
 */
@Composable
fun Icon(
    symbol: MaterialSymbol,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The fully qualified name reaches the library's Icon rather than this same-named function,
    // which would call itself.
    androidx.compose.material3.Icon(
        imageVector = symbol.imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
