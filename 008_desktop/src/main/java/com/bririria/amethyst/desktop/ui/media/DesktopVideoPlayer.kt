package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.accessibility_download_for_offline
import com.bririria.amethyst.commons.ui.stringRes

/**
 * One shared lambda instance serves every caller. The tint is read from MaterialTheme when it
 * composes, so it follows the active color scheme.
 */
internal val downloadForOfflineIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.DownloadForOffline,
        contentDescription = stringRes(Res.string.accessibility_download_for_offline),
        modifier =
            Modifier
                .size(75.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The RowScope receiver lets this drop straight into row-based content slots, such as a button's.
 */
internal val openInDefaultPlayerText: @Composable RowScope.() -> Unit = { Text("Open in default player") }
