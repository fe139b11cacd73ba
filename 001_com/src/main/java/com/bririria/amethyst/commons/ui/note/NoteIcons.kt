/*
 * Small composable icons that note rows and bars reuse. Each one wraps a fixed Material symbol
 * with an English content description. Some also fix a size or a tint, and the rest take a
 * modifier, a size or a tint from the caller.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.ui.theme.Size20Modifier
import com.bririria.amethyst.commons.ui.theme.bitcoinOrange
import com.bririria.amethyst.commons.ui.theme.grayText

// The small icons that notes and bars repeat. Their descriptions are plain English until the
// string resources hold them.

@Composable
fun ArrowBackIcon() {
    Icon(MaterialSymbols.AutoMirrored.ArrowBack, contentDescription = "Back")
}

@Composable
fun ClearTextIcon() {
    Icon(MaterialSymbols.Close, contentDescription = "Clear")
}

@Composable
fun VerticalDotsIcon() {
    // Both the size and the tint are fixed here, so callers cannot resize or recolor this icon.
    // Only its placement can change.
    Icon(MaterialSymbols.MoreVert, contentDescription = "More options", modifier = Size20Modifier, tint = MaterialTheme.colorScheme.grayText)
}

@Composable
fun SearchIcon(
    modifier: Modifier,
    tint: Color = LocalContentColor.current,
) {
    // There is no default modifier, so every caller has to choose one. The tint follows the
    // surrounding content color unless one is given.
    Icon(MaterialSymbols.Search, contentDescription = "Search", modifier = modifier, tint = tint)
}

/** Marks media that can be downloaded before it is shown. */
@Composable
fun DownloadForOfflineIcon(
    iconSize: Dp,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // The size comes from the iconSize argument rather than from a modifier. The tint defaults to
    // the theme's primary color.
    Icon(MaterialSymbols.DownloadForOffline, contentDescription = "Download", modifier = Modifier.size(iconSize), tint = tint)
}

/** The reaction "+" (a like). */
@Composable
fun LikedIcon(modifier: Modifier) {
    // The tint is a fixed color that does not change with the theme. The caller's modifier only
    // sets size and placement.
    Icon(MaterialSymbols.Favorite, contentDescription = "Liked", modifier = modifier, tint = Color(0xFFE53935))
}

/** A zap (a Lightning payment) on a note. */
@Composable
fun ZappedIcon(modifier: Modifier) {
    // This uses the shared bitcoinOrange color, not a theme role, so it looks the same in light
    // and dark themes.
    Icon(MaterialSymbols.Bolt, contentDescription = "Zapped", modifier = modifier, tint = bitcoinOrange)
}
