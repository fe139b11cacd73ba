/*
 * Manages the account's Cordn coordinators. Each coordinator gets a card with its health, its
 * info, a rename field and Forget and Purge. Below the cards, a form parses a typed key and relay
 * list into a CoordinatorConfig, and a discovery section lists announced coordinators to join. The
 * list follows runtime.coordinators, so cards appear and vanish as that flow emits. The launched
 * actions are handed the screen's MutableStates. CordnSettingsHost swaps Cordn sub-screens in
 * place and gives each a CordnStepNav whose back arrow returns to its menu.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.cordn.CordnCoordinatorDiscovery
import com.bririria.amethyst.commons.cordn.ui.CoordinatorHealthRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CoordinatorHealth
import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** A coordinator typed by the user: its key (hex or npub) and its relays (separated by spaces or commas); null with [error] set when they do not parse. */
internal fun parseCoordinator(
    key: String,
    relays: String,
    label: String,
): CoordinatorConfig? {
    // Surrounding whitespace and a leading "nostr:" are dropped, so a pasted nostr: URI parses
    // like a bare key.
    val text = key.trim().removePrefix("nostr:")
    // A 64-character lowercase hex string is taken as is; anything else goes through the NIP-19
    // parser. A parse exception or any entity other than an NPub makes the whole function return
    // null.
    val hex = if (Regex("[0-9a-f]{64}").matches(text)) text else (runCatching { Nip19Parser.uriToRoute(text)?.entity }.getOrNull() as? NPub)?.hex ?: return null
    val urls = relays.split(',', ' ', '\n').filter { it.isNotBlank() }.map { RelayUrlNormalizer.normalizeOrNull(it.trim()) ?: return null }
    // An empty or all-blank relay field ends here with null, so every config has at least one
    // relay.
    if (urls.isEmpty()) return null
    // A blank label is stored as null, not as an empty string.
    return CoordinatorConfig(hex, urls, label.trim().ifBlank { null })
}

/**
 * The account's coordinators ([com.bririria.amethyst.commons.model.navigation.Route.CordnCoordinators]):
 * add one by key and relays, discover the ones announced on the account's relays and join them, and
 * for each: its health, its info, relabel, forget and purge.
 */
@Composable
fun CordnCoordinatorsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("Coordinators", nav)
        // With no Cordn runtime, the empty state is shown under the top bar and the whole
        // composable returns, so none of the state below is created.
        val runtime = accountViewModel.account.cordnRuntime ?: return EmptyState("Cordn groups need a key that can sign")
        val scope = rememberCoroutineScope()
        // Recomposes whenever the runtime's coordinator list emits, and stops collecting while the
        // lifecycle is below STARTED.
        val coordinators by runtime.coordinators.collectAsStateWithLifecycle()
        val pubKey = remember { mutableStateOf("") }
        val relays = remember { mutableStateOf("") }
        val label = remember { mutableStateOf("") }
        val addError = remember { mutableStateOf("") }
        // Add and Discover are both disabled while this flag is set, so neither starts while the
        // other's coroutine is running.
        val busy = remember { mutableStateOf(false) }
        val discovered = remember { mutableStateOf<CordnCoordinatorDiscovery.Result?>(null) }
        val discoverError = remember { mutableStateOf<String?>(null) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (coordinators.isEmpty()) Text("No coordinator yet.", style = MaterialTheme.typography.bodyMedium)
            // key(pubKey) ties each card's remembered state (label field, loaded info, purge
            // confirmation) to its coordinator. Without it, removing one card would shift that
            // state onto the card below.
            coordinators.forEach { key(it.pubKey) { CoordinatorCard(runtime, it, accountViewModel, nav) } }

            Text("Add a coordinator", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(pubKey.value, { pubKey.value = it }, Modifier.fillMaxWidth(), label = { Text("Its key (npub or hex)") }, singleLine = true)
            OutlinedTextField(relays.value, { relays.value = it }, Modifier.fillMaxWidth(), label = { Text("Its relays (wss://…)") }, singleLine = true)
            OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Label (optional)") }, singleLine = true)
            if (addError.value.isNotEmpty()) Text(addError.value, color = MaterialTheme.colorScheme.error)
            // The input is parsed synchronously on the tap. Only a parsable entry clears the
            // error, raises busy and launches the submit, which receives the three field states
            // plus the error and busy states.
            Button(enabled = !busy.value, onClick = {
                val target = parseCoordinator(pubKey.value, relays.value, label.value)
                if (target == null) {
                    addError.value = "Type the coordinator's key and at least one relay address"
                } else {
                    addError.value = ""
                    busy.value = true
                    scope.launch { addCoordinatorSubmit(runtime, target, "Could not reach the coordinator", pubKey, relays, label, addError, busy) }
                }
            }) { Text(if (busy.value) "Connecting…" else "Add") }

            // Raises busy and clears the last error before launching, so a second search cannot
            // start while this one is marked busy.
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true
                discoverError.value = null
                scope.launch { discoverCoordinators(runtime, accountViewModel, "Could not look for coordinators", discovered, discoverError, busy) }
            }) { Text("Discover coordinators on my relays") }
            discoverError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Null means no search has been shown yet. An empty result still names how many relays
            // were asked.
            discovered.value?.let { result ->
                if (result.offers.isEmpty()) Text("None announced on ${result.relaysAsked} relays.", style = MaterialTheme.typography.bodySmall)
                result.offers.forEach { offer ->
                    Row {
                        // An offer without a name shows the first 12 characters of its key, then
                        // its relay URLs joined by ", ".
                        Text((offer.name ?: offer.pubKey.take(12)) + " · " + offer.relays.joinToString { it.url }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        // Join is enabled only for offers whose key is not already among the
                        // account's coordinators. A failure thrown by the join is caught and its
                        // message shown in the discovery error line.
                        TextButton(enabled = offer.pubKey !in coordinators.map { it.pubKey }, onClick = {
                            busy.value = true
                            scope.launch { runCatching { joinDiscoveredCoordinator(runtime, offer, busy) }.onFailure { discoverError.value = it.message } }
                        }) { Text("Join") }
                    }
                }
            }
        }
    }
}

/**
 * One coordinator's card: identity row, relays, health, the info line once loaded, a rename field,
 * and the Info, Forget and Purge actions. These actions run in the card's own coroutine scope.
 */
@Composable
private fun CoordinatorCard(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val scope = rememberCoroutineScope()
    // The health flow is remembered per key. When the runtime has none for this key, a flow
    // holding a default State is used so the health row still renders.
    val health by remember(config.pubKey) { runtime.health(config.pubKey) ?: MutableStateFlow(CoordinatorHealth.State()) }.collectAsStateWithLifecycle()
    val info = remember { mutableStateOf<CoordinatorServerInfo?>(null) }
    // The info line stays hidden until infoChecked is true; after that, a null info reads "No
    // info".
    val infoChecked = remember { mutableStateOf(false) }
    // Keyed on config.label, so the field resets to the stored label whenever that label changes.
    val newLabel = remember(config.label) { mutableStateOf(config.label.orEmpty()) }
    // Purge takes two taps: the first only arms confirmPurge and the second launches the purge.
    // The armed state lasts as long as the card stays composed.
    var confirmPurge by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CoordinatorIdentityRow(config.pubKey, config.label, accountViewModel, nav) { Text(it, style = MaterialTheme.typography.titleSmall) }
            Text(config.relays.joinToString { it.url }, style = MaterialTheme.typography.labelSmall)
            CoordinatorHealthRow(health)
            if (infoChecked.value) Text(info.value?.let { "${it.name}: ${it.description} (${it.software})" } ?: "No info", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                OutlinedTextField(newLabel.value, { newLabel.value = it }, Modifier.weight(1f), label = { Text("Label") }, singleLine = true)
                TextButton(onClick = { scope.launch { coordinatorRelabel(runtime, config, newLabel.value) } }) { Text("Rename") }
            }
            Row {
                TextButton(onClick = { scope.launch { coordinatorInfoLoad(runtime, config, info, infoChecked) } }) { Text("Info") }
                TextButton(onClick = { scope.launch { coordinatorForget(runtime, config) } }) { Text("Forget") }
                TextButton(onClick = { if (confirmPurge) scope.launch { coordinatorPurge(runtime, config) } else confirmPurge = true }) {
                    Text(if (confirmPurge) "Purge: sure?" else "Purge", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/** The Cordn settings the Settings screen lists, each opened in place with a way back. */
@Composable
fun CordnSettingsHost(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Names the sub-screen shown in place of the menu; null shows the three buttons.
    var open by remember { mutableStateOf<String?>(null) }
    // Remembered per nav so sub-screens get a stable object. Its popBack only resets open, which
    // brings back this menu instead of leaving Settings.
    val back = remember(nav) { CordnStepNav(nav) { open = null } }
    when (open) {
        "keys" -> CordnKeyPackagesScreen(accountViewModel, back)
        "backup" -> CordnBackupScreen(accountViewModel, back)
        "move" -> CordnMigrateScreen(accountViewModel, back)
        else ->
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { open = "keys" }, Modifier.fillMaxWidth()) { Text("Key packages") }
                OutlinedButton(onClick = { open = "backup" }, Modifier.fillMaxWidth()) { Text("Backup and restore") }
                OutlinedButton(onClick = { open = "move" }, Modifier.fillMaxWidth()) { Text("Move to another device") }
            }
    }
}

/** A step's or sub-screen's navigation: its back arrow calls [back]; other routes go to [nav]. */
internal class CordnStepNav(
    private val nav: INav,
    private val back: () -> Unit,
) : INav by nav {
    /**
     * Only popBack is replaced; every other INav call goes to nav unchanged.
     */
    override fun popBack() = back()
}
