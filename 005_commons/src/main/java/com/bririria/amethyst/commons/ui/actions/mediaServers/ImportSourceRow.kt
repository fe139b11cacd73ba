/*
 * Renders one import source from an ImportSource value and keeps no state of its own. Every change
 * goes back through the toggle and remove callbacks, and the row redraws when the caller passes
 * the updated source.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** One source of the "Import from…" panel: its switch, its name and scan state, and (for one the user added) a remove button. */
@Composable
fun ImportSourceRow(
    source: ImportSource,
    toggle: () -> Unit,
    remove: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The box's new value is dropped and toggle is called with no argument, so the callback
        // alone decides the new state.
        Checkbox(checked = source.enabled, onCheckedChange = { toggle() })
        Column(Modifier.weight(1f)) {
            Text(source.name, style = MaterialTheme.typography.bodyLarge)
            Text(source.baseUrl, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Idle gives an empty label, so nothing shows before a scan; a found count of 12 reads
        // "Found(12)".
        val state =
            when (val scan = source.scan) {
                SourceScanState.Idle -> ""
                SourceScanState.Scanning -> "Scanning…"
                is SourceScanState.Found -> "Found(${scan.count})"
                is SourceScanState.Failed -> "Failed: ${scan.reason}"
            }
        // Only a failed scan is drawn in the error colour; every other state uses the primary
        // colour.
        Text(state, style = MaterialTheme.typography.bodySmall, color = if (source.scan is SourceScanState.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        // Only sources marked custom get a remove button; the others can only be switched off.
        if (source.custom) IconButton(onClick = remove) { Icon(MaterialSymbols.Close, contentDescription = "Remove ${source.name}") }
    }
}
