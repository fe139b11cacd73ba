/*
 * Shows the media servers screen with a status label beside each server and keeps every status in
 * one map keyed by the server string. The map is made once for the screen and shared by all
 * labels. A label starts a check when it appears and its server has no entry yet, and clicking a
 * label checks that server again. "Check all" works only on servers the map already holds, so a
 * server whose label never appeared is left out. A label with no entry reads as UNKNOWN. Checks
 * run in scopes tied to the composition, so they are cancelled when it leaves.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.actions.mediaServers.MediaServersScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The Media servers screen with each server's status: checked when it shows, again on a click or "Check all". */
@Composable
fun MediaServersWithStatus(accountViewModel: AccountViewModel) {
    // Remembered at screen level, so an entry outlives a label that leaves composition, and a
    // label composed again finds its entry.
    val statuses = remember { mutableStateMapOf<String, ServerHealthCheck.ServerStatus>() }
    val scope = rememberCoroutineScope()
    Column {
        // Passes the map's current keys, so "Check all" covers only servers that some label has
        // already added.
        OutlinedButton(
            onClick = { scope.launch { coroutineScope { checkAllServers(statuses.keys.toMutableStateList(), statuses) } } },
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        ) { Text("Check all") }
        MediaServersScreen(accountViewModel) { server -> MediaServerStatus(server, statuses) }
    }
}

@Composable
private fun MediaServerStatus(
    server: String,
    statuses: SnapshotStateMap<String, ServerHealthCheck.ServerStatus>,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the server, so the effect runs again if the label gets another server. A server
    // that already has an entry is not checked again when its label is composed anew.
    LaunchedEffect(server) { if (server !in statuses) markAndCheckServerInScope(server, statuses) }
    val status = statuses[server] ?: ServerHealthCheck.ServerStatus.UNKNOWN
    // Clicking the label checks again even when a result is already stored.
    Text(
        when (status) {
            ServerHealthCheck.ServerStatus.UNKNOWN -> "checking…"
            ServerHealthCheck.ServerStatus.ONLINE -> "up"
            ServerHealthCheck.ServerStatus.OFFLINE -> "down"
        },
        color =
            when (status) {
                ServerHealthCheck.ServerStatus.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
                ServerHealthCheck.ServerStatus.ONLINE -> Color(0xFF2E7D32)
                ServerHealthCheck.ServerStatus.OFFLINE -> MaterialTheme.colorScheme.error
            },
        modifier = Modifier.clickable { scope.launch { checkServerStatus(server, statuses) } }.padding(horizontal = 8.dp),
    )
}
