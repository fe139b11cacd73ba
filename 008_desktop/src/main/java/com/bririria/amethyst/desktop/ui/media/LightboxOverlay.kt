package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

// ── Close ──
private val closeIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.Close,
        contentDescription = "Close",
        modifier = Modifier.size(32.dp),
        tint = Color.White,
    )
}

// ── Navigation ──
private val previousIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.AutoMirrored.ArrowBack,
        contentDescription = "Previous",
        modifier = Modifier.size(48.dp),
        tint = Color.White,
    )
}
/**
 * AutoMirrored arrows flip under right-to-left layout, so previous and next keep pointing the
 * right way. The tint is fixed white, not taken from the theme.
 */
private val nextIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.AutoMirrored.ArrowForward,
        contentDescription = "Next",
        modifier = Modifier.size(48.dp),
        tint = Color.White,
    )
}

// ── Overflow menu ──
private val moreOptionsIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.MoreVert,
        contentDescription = "More options",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}
/**
 * The menu icons below pass a null contentDescription, so accessibility services skip them. The
 * matching label text has to supply the spoken name.
 */
internal val saveLabel: @Composable () -> Unit = { Text("Save") }
internal val saveIcon: @Composable () -> Unit = { Icon(MaterialSymbols.Save, contentDescription = null) }
internal val copyUrlLabel: @Composable () -> Unit = { Text("Copy URL") }
internal val copyContentIcon: @Composable () -> Unit = { Icon(MaterialSymbols.ContentCopy, contentDescription = null) }
internal val openInBrowserLabel: @Composable () -> Unit = { Text("Open in Browser") }
internal val openInBrowserIcon: @Composable () -> Unit = { Icon(MaterialSymbols.OpenInBrowser, contentDescription = null) }
