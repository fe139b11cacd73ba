/*
 * Checks a single URL and records its status under that URL as the key, overwriting any earlier
 * entry.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck

private suspend fun checkServerUrl(
    url: String,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    val status = ServerHealthCheck.check(url)
    serverStatuses[url] = status
}
