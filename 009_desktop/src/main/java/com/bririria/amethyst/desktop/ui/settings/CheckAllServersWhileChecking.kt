/*
 * Raises the checking flag, checks every listed server concurrently, and lowers the flag only
 * after all the launched checks complete.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck
import kotlinx.coroutines.coroutineScope

private suspend fun checkAllServersWhileChecking(
    isChecking: MutableState<Boolean>,
    servers: SnapshotStateList<String>,
    serverStatuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    // Set before any check starts, so anything observing this state sees it as busy for the whole
    // run.
    isChecking.value = true
    // Waits until every launched check has finished
    coroutineScope {
        checkAllServers(servers, serverStatuses)
    }
    isChecking.value = false
}
