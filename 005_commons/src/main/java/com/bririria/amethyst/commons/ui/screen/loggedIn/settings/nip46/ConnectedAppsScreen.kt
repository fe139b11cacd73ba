/*
 * Shows the apps that hold permissions in the signer's ledger, as a list and as a per-app detail
 * screen. The list loads entries once per account. It derives inbox and connected relay-URL sets
 * from the account's flows and hands both to the row helper for the online check. The detail
 * screen reads the ledger directly and rereads it after each single revoke, so its rows reflect
 * the ledger rather than local edits.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.components.rememberShortNotice
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The apps connected to the account's signer, one [Nip46AppItem] each; Open shows an app's permissions. */
@Composable
fun ConnectedAppsSettings(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val services = LocalAppServices.current
    val account = accountViewModel.account
    // Starts empty and is filled by one load, which reruns only when account changes.
    val apps by produceState(emptyList<Nip46AppEntry>(), account) { value = loadConnectedApps(services, account.pubKey) }
    val inbox = account.notificationRelays.flow.collectAsState()
    val connected = account.client.connectedRelaysFlow().collectAsState()
    // Each set is recomputed only when its flow emits new relays. The row helper gets the State
    // objects, so online status can change without rebuilding it.
    val inboxUrls = remember { derivedStateOf { inbox.value.mapTo(HashSet()) { it.url } } }
    val connectedUrls = remember { derivedStateOf { connected.value.mapTo(HashSet()) { it.url } } }
    val shortNotice = rememberShortNotice()
    // Rebuilt only when the app list or the notice helper changes.
    val row = remember(apps, shortNotice) { Nip46AppItem(apps, account, shortNotice, "Reconnecting…", nav, inboxUrls, connectedUrls) }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
        if (apps.isEmpty()) item { Text("No app keeps a permission yet") }
        // Keyed by coordinate, so each app keeps its row identity when the list changes.
        items(apps.size, key = { apps[it].coordinate }) { row.Content(this, it) }
    }
}

/** One connected app ([Route.ConnectedAppDetail][com.bririria.amethyst.commons.model.navigation.Route.ConnectedAppDetail]): its kept permissions, each revoked alone or all at once. */
@Composable
fun ConnectedAppDetailScreen(
    coordinate: String,
    nav: INav,
) {
    val ledger = LocalAppServices.current.signerPermissions
    // Seeded from the ledger per coordinate; a coordinate the ledger lacks gives an empty map.
    var grants by remember(coordinate) { mutableStateOf(ledger.apps()[coordinate].orEmpty()) }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(coordinate, nav)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (grants.isEmpty()) Text("This app keeps no permission")
            // Sorted by operation name, so row order does not depend on the ledger's map order.
            grants.toSortedMap().forEach { (op, allowed) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(op, Modifier.weight(1f))
                    Text(if (allowed) "Allowed" else "Denied")
                    // After revoking one operation, the app's whole map is reread from the ledger.
                    TextButton(onClick = {
                        ledger.revoke(coordinate, op)
                        grants = ledger.apps()[coordinate].orEmpty()
                    }) { Text("Revoke") }
                }
            }
            // Disabled when nothing is kept. After revokeAll, the map is set empty directly rather
            // than reread.
            OutlinedButton(enabled = grants.isNotEmpty(), onClick = {
                ledger.revokeAll(coordinate)
                grants = emptyMap()
            }) { Text("Revoke all") }
        }
    }
}
