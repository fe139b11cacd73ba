/*
 * Holds two fixed composable lambdas for the desktop video player: a large 75dp download icon and
 * a text label for opening the video in the default player. Each is a top-level val, so it is
 * created once, and the same instance can be passed to any composable slot without being rebuilt
 * on each recomposition.
 */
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
import com.bririria.amethyst.commons.resources.video_error_open_in_default_player
import com.bririria.amethyst.commons.ui.stringRes

internal val downloadForOfflineIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.DownloadForOffline,
            contentDescription = stringRes(Res.string.accessibility_download_for_offline),
            modifier = Modifier.size(75.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons. The text is looked up
 * through stringRes each time the lambda composes.
 */
internal val openInDefaultPlayerLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.video_error_open_in_default_player))
    }
