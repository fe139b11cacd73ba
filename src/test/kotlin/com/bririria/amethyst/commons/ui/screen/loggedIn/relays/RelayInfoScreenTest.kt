package com.bririria.amethyst.commons.ui.screen.loggedIn.relays

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class RelayInfoScreenTest {
    @Test
    fun showsWhatTheRelaysDocumentTellsOrThatTheAddressIsNoRelay() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"name":"Screen relay","software":"relayd","version":"2.1","supported_nips":[1,11],"limitation":{"payment_required":true},"description":"A relay for tests"}"""
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("relayinfo").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val account = runBlocking { AccountSessionManager(client, prefs, scope, emptySet()).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            val url = "ws://localhost:${server.address.port}"
            runComposeUiTest {
                setContent { RelayInfoScreen(url, AccountViewModel(account), EmptyNav()) }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Screen relay").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("relayd 2.1").assertExists()
                onNodeWithText("1, 11").assertExists()
                onNodeWithText("Payment required").assertExists()
                onNodeWithText("A relay for tests").assertExists()
                onNodeWithText("Disconnected").assertExists()
            }
            runComposeUiTest {
                setContent { RelayInfoScreen("not a relay", AccountViewModel(account), EmptyNav()) }
                onNodeWithText("Not a relay address").assertExists()
            }
        } finally {
            scope.cancel()
            client.close()
            server.stop(0)
        }
    }
}
