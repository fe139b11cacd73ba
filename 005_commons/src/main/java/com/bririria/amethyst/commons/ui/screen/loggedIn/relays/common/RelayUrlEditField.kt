/*
 * Lets the user type a relay address and add it. The text is kept in local state and normalized
 * again on every change. Add hands the normalized URL to onAdd and clears the field.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays.common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/** A field for a relay's address and "Add", which hands on the normalized address; one that doesn't normalize is flagged. */
@Composable
fun RelayUrlEditField(
    onAdd: (NormalizedRelayUrl) -> Unit,
    modifier: Modifier = Modifier,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    var text by remember { mutableStateOf("") }
    val normalized = remember(text) { text.trim().takeIf { it.startsWith("ws://") || it.startsWith("wss://") }?.let { RelayUrlNormalizer.normalizeOrNull(it) } }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The error shows only once something is typed, so an empty field isn't flagged.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Relay (wss://…)") },
            singleLine = true,
            isError = text.isNotBlank() && normalized == null,
            modifier = Modifier.weight(1f),
        )
        // Add is enabled only with a normalized URL, and the field is cleared after onAdd.
        TextButton(onClick = { normalized?.let { onAdd(it); text = "" } }, enabled = normalized != null) { Text("Add") }
    }
}
