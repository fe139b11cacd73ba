/*
 * Runs one health check for a server and stores the result in the map, replacing any earlier
 * status.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck

internal suspend fun checkServerStatus(
    server: String,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    val status = ServerHealthCheck.check(server)
    serverStatuses[server] = status
}
