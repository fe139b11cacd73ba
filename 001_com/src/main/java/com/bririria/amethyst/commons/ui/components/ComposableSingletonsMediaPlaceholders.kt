/*
 * Holds one stored composable lambda that draws the download-for-offline icon at size24dp, taking
 * no arguments.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.ui.note.DownloadForOfflineIcon
import com.bririria.amethyst.commons.ui.theme.size24dp

internal object `ComposableSingletons$MediaPlaceholdersKt` {
    val `lambda$-515674377`: @Composable () -> Unit = { DownloadForOfflineIcon(size24dp) }
}
