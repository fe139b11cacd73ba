/*
 * Marks a server UNKNOWN before checking it, so observers of the map see a pending state until the
 * result overwrites it.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck

private suspend fun markAndCheckServer(
    server: String,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    serverStatuses[server] = ServerHealthCheck.ServerStatus.UNKNOWN
    val status = ServerHealthCheck.check(server)
    serverStatuses[server] = status
}
