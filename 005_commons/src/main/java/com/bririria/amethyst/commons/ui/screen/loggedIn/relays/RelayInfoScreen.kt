/*
 * Shows a relay's information document. The URL is normalized, loadRelayInfo supplies the document
 * as state, and each field is printed with a fallback when it is missing.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/** A relay's NIP-11 document ([com.bririria.amethyst.commons.model.navigation.Route.RelayInfo]): name, description, software, NIPs, limits. */
@Composable
fun RelayInfoScreen(
    url: String,
    nav: INav,
) {
    // A URL that can't be normalized gets only the top bar and a message.
    val relay = RelayUrlNormalizer.normalizeOrNull(url)
    Column(Modifier.fillMaxSize()) {
        // The top bar shows the URL as given, not the normalized one.
        TopBarWithBackButton(url, nav)
        if (relay == null) {
            Text("Not a relay address", Modifier.padding(16.dp))
            // Column is inline, so this return leaves RelayInfoScreen itself.
            return
        }
        val info by loadRelayInfo(relay)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Falls back to the normalized URL when the document has no name.
            Text(info.name ?: relay.url, style = MaterialTheme.typography.titleLarge)
            info.description?.let { Text(it) }
            // Joins software and version with a space, or shows "not given" when both are missing.
            Text("Software: " + listOfNotNull(info.software, info.version).joinToString(" ").ifBlank { "not given" })
            Text("NIPs: " + (info.supported_nips?.joinToString(", ") ?: "not given"))
            // Flags that are null read as false.
            info.limitation?.let { l ->
                Text("Authentication required: ${l.auth_required == true}; payment required: ${l.payment_required == true}; restricted writes: ${l.restricted_writes == true}")
            }
            // A document equal to a freshly built, empty Nip11RelayInformation gets this note.
            if (info == com.bririria.amethyst.commons.model.nip11RelayInfo.Nip11RelayInformation()) Text("The relay gave no information document.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
