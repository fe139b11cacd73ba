package com.bririria.amethyst.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.bririria.amethyst.desktop.platform.AppWindow
import com.bririria.amethyst.desktop.platform.WaylandDisplay
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.utils.Log

const val APP_TITLE = "Amethyst"

/** The setting that names the relays the program reads from and publishes to. */
const val RELAYS_SETTING = "AMETHYST_RELAYS"

fun main() {
    WaylandDisplay.configure()
    val client = connectRelays(relaysFromSetting(System.getenv(RELAYS_SETTING)))
    application {
        AppWindow(
            onCloseRequest = {
                client.close()
                exitApplication()
            },
            state = rememberWindowState(width = 1100.dp, height = 800.dp),
            title = APP_TITLE,
        ) {
            AppContent()
        }
    }
}

/** The window's root content. */
@Composable
fun AppContent() {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium)
            }
        }
    }
}

/** The relays of a comma-separated list of `ws://` / `wss://` addresses; ones that don't parse are left out. */
fun relaysFromSetting(value: String?): Set<NormalizedRelayUrl> =
    value.orEmpty().split(',').filter { it.isNotBlank() }.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.toSet()

/** A relay client connected to [relays], logging each relay as its socket opens or drops. */
fun connectRelays(relays: Set<NormalizedRelayUrl>): INostrClient {
    val client = NostrClient()
    client.addConnectionListener(
        object : IRelayClientListener {
            override fun onConnected(relay: NormalizedRelayUrl) = Log.i("Relays", "Connected to ${relay.url}")

            override fun onDisconnected(
                relay: NormalizedRelayUrl,
                error: String?,
            ) = Log.i("Relays", "Disconnected from ${relay.url}${error?.let { ": $it" } ?: ""}")
        },
    )
    if (relays.isEmpty()) Log.i("Relays", "No relay set: name them in $RELAYS_SETTING (comma-separated ws:// addresses)")
    client.connect(relays)
    return client
}
