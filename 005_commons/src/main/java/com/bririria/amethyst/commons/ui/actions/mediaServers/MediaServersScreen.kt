/*
 * Shows the account's media server list, read from the newest kind 10063 event in the local cache.
 * Each add or remove saves a whole new list through the account. The import panel below is
 * optional and owns its own view model and coroutine scope, and both are dropped when the panel is
 * hidden.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.media_import_files_to_copy
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import kotlinx.coroutines.launch

/** The account's media servers (kind 10063: add, remove; the first takes uploads) and the "Import from…" panel. */
@Composable
fun MediaServersScreen(
    accountViewModel: AccountViewModel,
    /** Shown in each server's row, e.g. whether it answers. */
    serverStatus: @Composable (server: String) -> Unit = {},
) {
    val account = accountViewModel.account
    // Remembered per public key, so switching accounts subscribes again. Until the cache answers,
    // the list is empty.
    val lists by remember(account.pubKey) { LocalCache.observeEvents<BlossomServersEvent>(Filter(authors = listOf(account.pubKey), kinds = listOf(BlossomServersEvent.KIND))) }.collectAsState(emptyList())
    // With several stored events, the one with the latest createdAt wins; with none, the list is
    // empty.
    val servers = lists.maxByOrNull { it.createdAt }?.servers().orEmpty()
    var newServer by remember { mutableStateOf("") }
    var showImport by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Your media servers; uploads go to the first", style = MaterialTheme.typography.titleMedium)
        if (servers.isEmpty()) Text("No media server yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        servers.forEach { server ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(server, Modifier.weight(1f))
                serverStatus(server)
                // Removal saves a new list without this server, built from the list seen in this
                // composition.
                IconButton(onClick = { accountViewModel.launchSigner { account.saveBlossomServers(servers - server) } }) {
                    Icon(MaterialSymbols.Close, contentDescription = "Remove $server")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newServer, { newServer = it }, Modifier.weight(1f), label = { Text("Server URL") }, singleLine = true)
            Button(
                enabled = newServer.isNotBlank(),
                onClick = {
                    val url = newServer.trim().trimEnd('/').let { if (it.startsWith("http")) it else "https://$it" }
                    newServer = ""
                    accountViewModel.launchSigner { account.saveBlossomServers(servers + url) }
                },
            ) { Text("Add") }
        }
        OutlinedButton(onClick = { showImport = !showImport }) { Text("Import from…") }
        if (showImport) {
            HorizontalDivider()
            // Remembered inside the if, so hiding the panel forgets the view model along with its
            // sources and scan results, and reopening it starts fresh.
            val model = remember(account) { BlossomImportViewModel(account) }
            ImportFromPanel(model, accountViewModel, Modifier.weight(1f))
        }
    }
}

/** The sources to scan (add, toggle, remove), "Scan", what was found and "Import". */
@Composable
fun ImportFromPanel(
    model: BlossomImportViewModel,
    accountViewModel: AccountViewModel,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the panel's composition, so an import launched here is cancelled when
    // the panel is hidden or the screen closes.
    val scope = rememberCoroutineScope()
    val sources by model.sources.collectAsState()
    val candidates by model.candidates.collectAsState()
    val imported by model.imported.collectAsState()
    var newSource by remember { mutableStateOf("") }
    // Local to the panel and set only after a scan returns; it decides whether the count of files
    // to copy is shown.
    var scanned by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Import from…", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newSource, { newSource = it }, Modifier.weight(1f), label = { Text("Source server URL") }, singleLine = true)
            // The field is cleared even when addSource rejects the address.
            Button(enabled = newSource.isNotBlank(), onClick = { model.addSource(newSource).also { newSource = "" } }) { Text("Add source") }
        }
        // Weight with fill set to false lets the source list grow up to the remaining height but
        // stay as short as its rows.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(sources.size, contentType = ItemContentTypeAt({ "source" }, sources)) { index -> ImportSourceItem(sources, model)(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The scan signs a list authorization, so it runs inside launchSigner. scanned becomes
            // true only if scan returns.
            Button(enabled = sources.any { it.enabled }, onClick = { accountViewModel.launchSigner { model.scan().also { scanned = true } } }) { Text("Scan") }
            // The ImportStart result is dropped, so Busy or Empty shows nothing on screen.
            Button(enabled = candidates.isNotEmpty(), onClick = { model.startImport(scope) }) { Text("Import") }
            val status =
                when {
                    // Once an import has started its count takes precedence, for example "Copied 3
                    // of 5". A new scan sets it back to null, so the count of files to copy shows
                    // again.
                    imported != null -> "Copied $imported of ${candidates.size}"
                    scanned -> pluralStringRes(Res.plurals.media_import_files_to_copy, candidates.size, candidates.size)
                    else -> ""
                }
            Text(status)
        }
    }
}
