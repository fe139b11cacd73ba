/*
 * Launches one child coroutine per server in the receiver scope; each one marks its server UNKNOWN
 * and then stores the health result.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun kotlinx.coroutines.CoroutineScope.checkAllServers(
    servers: SnapshotStateList<String>,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    // Returns once all checks are launched, not when they finish; an empty list launches nothing.
    servers.forEach { server ->
        launch { markAndCheckServerInScope(server, serverStatuses) }
    }
}
