package com.bririria.amethyst.commons.ui.screen.loggedIn.relays

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.limitations
import com.bririria.amethyst.commons.resources.relay_monitor_supported_nips
import com.bririria.amethyst.commons.resources.relay_status_auth_required
import com.bririria.amethyst.commons.resources.relay_status_connected
import com.bririria.amethyst.commons.resources.relay_status_connection
import com.bririria.amethyst.commons.resources.relay_status_disconnected
import com.bririria.amethyst.commons.resources.relay_status_host
import com.bririria.amethyst.commons.resources.relay_status_payment_required
import com.bririria.amethyst.commons.resources.relay_status_restricted_writes
import com.bririria.amethyst.commons.resources.software
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/**
 * A relay's page (the screen of `Route.RelayInfo`): its address and connection, then what its NIP-11
 * document tells: name, software, supported NIPs, limitations and description.
 */
@Composable
fun RelayInfoScreen(
    url: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val relay = remember(url) { RelayUrlNormalizer.normalizeOrNull(url) }
    if (relay == null) {
        Column(Modifier.fillMaxSize()) {
            TopBarWithBackButton(url, nav)
            EmptyState(title = "Not a relay address", subtitle = url)
        }
        return
    }
    val info by loadRelayInfo(relay)
    val connected by accountViewModel.account.client.connectedRelaysFlow().collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(info.name?.takeIf { it.isNotBlank() } ?: relay.url, nav)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoLine(stringRes(Res.string.relay_status_host), relay.url)
            InfoLine(
                stringRes(Res.string.relay_status_connection),
                stringRes(if (relay in connected) Res.string.relay_status_connected else Res.string.relay_status_disconnected),
            )
            info.software?.takeIf { it.isNotBlank() }?.let { InfoLine(stringRes(Res.string.software), it + (info.version?.let { v -> " $v" } ?: "")) }
            info.supported_nips?.takeIf { it.isNotEmpty() }?.let { InfoLine(stringRes(Res.string.relay_monitor_supported_nips), it.joinToString(", ")) }
            val authRequired = stringRes(Res.string.relay_status_auth_required)
            val paymentRequired = stringRes(Res.string.relay_status_payment_required)
            val restrictedWrites = stringRes(Res.string.relay_status_restricted_writes)
            info.limitation?.let { lim ->
                val parts =
                    buildList {
                        if (lim.auth_required == true) add(authRequired)
                        if (lim.payment_required == true) add(paymentRequired)
                        if (lim.restricted_writes == true) add(restrictedWrites)
                    }
                if (parts.isNotEmpty()) InfoLine(stringRes(Res.string.limitations), parts.joinToString(", "))
            }
            info.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun InfoLine(
    label: String,
    value: String,
) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.width(140.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
