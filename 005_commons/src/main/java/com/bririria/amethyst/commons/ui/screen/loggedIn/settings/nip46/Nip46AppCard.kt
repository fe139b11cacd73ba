/*
 * Draws one connected app as a card: its coordinate, its allowed and denied counts, and its online
 * state. Reconnect appears only while offline, and Open is always shown. The card holds no state;
 * the online flag and both actions come from its caller.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** One connected app: its coordinate, what it keeps, whether it is online; Reconnect and Open. */
@Composable
internal fun Nip46AppCard(
    entry: Nip46AppEntry,
    online: Boolean,
    onReconnect: suspend () -> Unit,
    onOpen: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A missing policy counts as no grants, giving "0 allowed, 0 denied". For example, grants
    // {a=true, b=false, c=true} read "2 allowed, 1 denied".
    val grants = entry.policy?.grants.orEmpty()
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(entry.coordinate, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${grants.count { it.value }} allowed, ${grants.count { !it.value }} denied · " + if (online) "online" else "offline",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Runs onReconnect in the card's scope, so it is cancelled if the card leaves
            // composition.
            if (!online) TextButton(onClick = { scope.launch { onReconnect() } }) { Text("Reconnect") }
            OutlinedButton(onClick = onOpen) { Text("Open") }
        }
    }
}
