package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck

/**
 * Marks a server as UNKNOWN, then checks its health and stores the result.
 * Must be called from within a suspend context (e.g., coroutineScope).
 */
internal suspend fun markAndCheckServerInScope(
    server: String,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    // Every call writes here, so a server not yet in the map gets an entry right away.
    serverStatuses[server] = ServerHealthCheck.ServerStatus.UNKNOWN
    val status = ServerHealthCheck.check(server)
    serverStatuses[server] = status
}
