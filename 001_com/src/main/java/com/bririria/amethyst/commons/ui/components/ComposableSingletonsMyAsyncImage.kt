/*
 * Holds two stored composable lambdas with identical bodies, each drawing the download-for-offline
 * icon at size75dp, tinted with the theme's onBackground color.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.ui.note.DownloadForOfflineIcon
import com.bririria.amethyst.commons.ui.theme.size75dp

internal object `ComposableSingletons$MyAsyncImageKt` {
    val `lambda$-525172422`: @Composable () -> Unit = { DownloadForOfflineIcon(size75dp, MaterialTheme.colorScheme.onBackground) }

    /**
     * The color is read from MaterialTheme each time the lambda composes, so it follows the theme
     * in effect where it is placed.
     */
    val `lambda$2138742353`: @Composable () -> Unit = { DownloadForOfflineIcon(size75dp, MaterialTheme.colorScheme.onBackground) }
}
