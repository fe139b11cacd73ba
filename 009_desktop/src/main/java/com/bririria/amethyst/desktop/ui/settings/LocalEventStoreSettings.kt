/*
 * Draws the local event store's controls and runs each action through one helper. The helper
 * launches the action, turns its result or failure into a message line and refreshes whether
 * writes are off. The count comes live from the store's flow, while writesOff is only re-read
 * after an action. The file field's text is turned into a File at click time.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.desktop.relay.LocalRelayStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.File

/**
 * The local event store's entry: how many events it holds, clear, prune, vacuum, and export to or
 * import from the file named in the field. While writes are off, clear and prune turn them on again.
 */
@Composable
fun LocalEventStoreSettings(
    store: LocalRelayStore,
    defaultFile: File,
) {
    val scope = rememberCoroutineScope()
    val count by store.count.collectAsState()
    var path by remember { mutableStateOf(defaultFile.absolutePath) }
    var message by remember { mutableStateOf<String?>(null) }
    // A snapshot of writesEnabled: it changes only here and after each action, not when the store
    // changes on its own.
    var writesOff by remember { mutableStateOf(!store.writesEnabled) }
    // action returns the message to show, or null to show done instead.
    fun run(
        done: String,
        action: suspend () -> String?,
    ) {
        scope.launch {
            message =
                try {
                    action() ?: done
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    "Failed: ${e.message ?: e::class.simpleName}"
                }
            writesOff = !store.writesEnabled
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$count events stored" + if (writesOff) " (writes are off)" else "", Modifier.testTag("event_store_count"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With writes off, clearing uses the variant that turns them back on; pruning below
            // does the same.
            OutlinedButton(onClick = { run("Cleared") { if (writesOff) clearAndEnableWrites(store) else clearAllEvents(store); null } }) { Text("Clear") }
            OutlinedButton(onClick = { run("Pruned") { if (writesOff) pruneAndEnableWrites(store) else prunePersistedEvents(store); null } }) { Text("Prune old events") }
            OutlinedButton(onClick = { run("Vacuumed") { vacuumStore(store); null } }) { Text("Vacuum") }
        }
        OutlinedTextField(path, { path = it }, label = { Text("File") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("event_store_file"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action always returns a message, so the empty done text is never shown.
            OutlinedButton(onClick = { run("") { exportEventsTo(store, File(path)); "Exported to $path" } }) { Text("Export") }
            OutlinedButton(
                onClick = {
                    run("") {
                        // Reports how much the count grew: 1000 before and 1040 after shows
                        // Imported 40 new events.
                        val before = store.count.value
                        importEventsFrom(store, File(path))
                        "Imported ${store.count.value - before} new events"
                    }
                },
            ) { Text("Import") }
        }
        message?.let { Text(it) }
    }
}
