/*
 * Shows and edits the relay log-in choices kept by a RelayAuthPermissionLedger. Three snapshots of
 * the ledger's store are held in state: exceptions, rationales and last-use times.
 * loadRelayAuthSettings refills them whenever reloadKey changes or the live sessions flow emits.
 * Each change goes through the ledger and then bumps reloadKey, so the list redraws from the store
 * instead of being edited in place. removeException adds a snackbar whose Undo reapplies the
 * removed decision.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririria.amethyst.commons.relayClient.auth.RelayAuthPermissionLedger
import com.bririria.amethyst.commons.relayauth.AuthPurposeKind
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision
import com.bririria.amethyst.commons.ui.components.LocalNoticeHost
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.timeAbsoluteNoDot
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth.ComposableSingletonsRelayAuthSettingsScreen as Parts

/**
 * The relays' log-in (NIP-42) choices of the [ledger]: the exceptions (a decision per relay, each
 * changed or removed with Undo), the relays logged in to this session, the blocked ones and the
 * recent log-ins (each can be blocked from here).
 */
@Composable
fun RelayAuthSettingsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
    ledger: RelayAuthPermissionLedger,
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = LocalNoticeHost.current
    // Decision per relay URL. The blocked list is derived from this map.
    val exceptions = remember { mutableStateOf<Map<String, RelayAuthDecision>>(emptyMap()) }
    // For each relay URL, the reasons recorded for each auth purpose. Only the READ count is
    // shown.
    val rationales = remember { mutableStateOf<Map<String, Map<AuthPurposeKind, Set<String>>>>(emptyMap()) }
    // Last log-in time per relay URL, used for the recent list.
    val lastUsed = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Bumped after every change so the LaunchedEffect below reloads from the store.
    val reloadKey = remember { mutableIntStateOf(0) }
    val sessions by ledger.sessions.collectAsState()
    // Restarts when either key changes. The three states stay empty until the first load finishes.
    LaunchedEffect(reloadKey.intValue, sessions) { loadRelayAuthSettings(ledger.store, exceptions, rationales, lastUsed) }
    // Sorted by URL so rows keep a stable order between reloads.
    val blocked = exceptions.value.filterValues { it == RelayAuthDecision.BLOCK }.keys.sorted()
    // Newest log-in first.
    val recent = lastUsed.value.entries.sortedByDescending { it.value }

    // Height is capped at 480dp, so the list scrolls inside its container.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp).testTag("relay_auth_settings")) {
        val urls = exceptions.value.keys.sorted()
        // A fixed placeholder item stands in when there are no exceptions.
        if (urls.isEmpty()) item(content = Parts.`lambda$-813953918`)
        // Keys carry a section prefix because one URL can appear in several sections, and
        // LazyColumn keys must be unique.
        items(urls.size, key = { "exception:" + urls[it] }) { index ->
            RelayAuthExceptionItem(urls[index], accountViewModel, nav, scope, ledger, "Exception removed", "Undo", exceptions, reloadKey, snackbarHostState)
        }
        // A fixed item placed before the session rows.
        item(content = Parts.`lambda$2062803577`)
        val sessionList = sessions.sorted()
        items(sessionList.size, key = { "session:" + sessionList[it] }) { index ->
            val url = sessionList[index]
            RelayRow(url, Parts.`lambda$-1550949767`) {
                // No reloadKey bump here, because the sessions flow is itself a key of the load
                // effect.
                IconButton(onClick = { ledger.forgetSession(url) }, content = Parts.`lambda$-941722466`)
            }
        }
        // A fixed item placed before the blocked rows.
        item(content = Parts.`lambda$1292990558`)
        // The placeholder appears only when nothing is blocked.
        if (blocked.isEmpty()) item(content = Parts.`lambda$606390522`)
        items(blocked.size, key = { "blocked:" + blocked[it] }) { index ->
            val url = blocked[index]
            RelayRow(url, Parts.`lambda$659243644`) {
                // Unblocking removes the exception and shows the same Undo snackbar as the
                // exceptions section.
                IconButton(
                    onClick = { removeException(scope, ledger, snackbarHostState, "Exception removed", "Undo", exceptions, reloadKey, url) },
                    content = Parts.`lambda$-1575914158`,
                )
            }
        }
        // A fixed item placed before the recent rows.
        item(content = Parts.`lambda$-163422497`)
        if (recent.isEmpty()) item(content = Parts.`lambda$-850022533`)
        items(recent.size, key = { "recent:" + recent[it].key }) { index ->
            val (url, at) = recent[index]
            // Number of READ reasons recorded for the relay, or 0 when it has none.
            val reads = rationales.value[url]?.get(AuthPurposeKind.READ)?.size ?: 0
            RelayRow(url, { Text("${timeAbsoluteNoDot(at)} · $reads subscriptions", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }) {
                // Relays that are already blocked get no Block button.
                if (exceptions.value[url] != RelayAuthDecision.BLOCK) {
                    // Sets BLOCK through the ledger in the screen's scope. applyRelayAuthChoice
                    // gets reloadKey so the list redraws.
                    TextButton(onClick = { scope.launch { applyRelayAuthChoice(ledger, url, RelayAuthDecision.BLOCK, reloadKey) } }) { Text("Block") }
                }
            }
        }
        // The last fixed item, after the recent rows.
        item(content = Parts.`lambda$-1619835552`)
    }
}

/** A relay's row: the lock, its URL over [description], and its [actions] at the end. */
@Composable
private fun RelayRow(
    url: String,
    description: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
    actions: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A fixed leading composable, called in this row's scope.
        Parts.`lambda$-271269483`(this)
        // Weight 1 lets the text take the space left by the leading part and the actions.
        Column(Modifier.weight(1f)) {
            Text(url)
            description()
        }
        actions()
    }
}

/** An exception's row: the relay, its decision (Allow or Block, a click changes it) and its removal. */
@Composable
internal fun ExceptionRow(
    url: String,
    decision: RelayAuthDecision,
    accountViewModel: AccountViewModel,
    nav: INav,
    onDecisionChange: (RelayAuthDecision) -> Unit,
    onRemove: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(url, Modifier.weight(1f))
        // One chip per decision, and the chip matching decision is selected. The label lowercases
        // the name and capitalises its first letter, so BLOCK reads Block.
        RelayAuthDecision.entries.forEach { option ->
            FilterChip(selected = option == decision, onClick = { onDecisionChange(option) }, label = { Text(option.name.lowercase().replaceFirstChar { it.uppercase() }) })
        }
        // Uses the same trailing content as the blocked rows' remove button.
        IconButton(onClick = onRemove, content = Parts.`lambda$-1575914158`)
    }
}

/** Removes [url]'s exception, then offers [undoLabel] under [removedLabel]: Undo puts the decision back. */
internal fun removeException(
    scope: CoroutineScope,
    ledger: RelayAuthPermissionLedger,
    snackbarHostState: SnackbarHostState,
    removedLabel: String,
    undoLabel: String,
    exceptions: MutableState<Map<String, RelayAuthDecision>>,
    reloadKey: MutableIntState,
    url: String,
) {
    // Nothing happens when url has no exception. The old decision is captured first so Undo can
    // restore it.
    val previous = exceptions.value[url] ?: return
    scope.launch {
        // The removal comes before the reload bump, so the reload reads a store without this
        // exception.
        ledger.removeDecision(url)
        reloadKey.intValue += 1
        // showSnackbar suspends until the snackbar is dismissed or its action is pressed. Only the
        // action restores the previous decision.
        if (snackbarHostState.showSnackbar("$removedLabel: $url", undoLabel) == SnackbarResult.ActionPerformed) {
            // Restores through the ledger, which also gets reloadKey for the redraw.
            applyRelayAuthChoice(ledger, url, previous, reloadKey)
        }
    }
}
