/*
 * Launches health checks only for servers with no entry in the status map, leaving existing
 * statuses untouched.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun kotlinx.coroutines.CoroutineScope.checkMissingServers(
    servers: SnapshotStateList<String>,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    servers.forEach { server ->
        if (!serverStatuses.containsKey(server)) {
            launch { checkServerStatus(server, serverStatuses) }
        }
    }
}
