package com.bririria.amethyst.commons.ui.screen.loggedIn.devtools

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.deck.EventColumn
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class KindUsageScreenTest {
    @Test
    fun namesTheKindFromTheRegistryAndListsOnlyItsEvents() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            runBlocking {
                val author = NostrSignerInternal(KeyPair())
                assertTrue(client.publishAndConfirm(author.sign(EventTemplate<Event>(1_700_000_000L, 7, emptyArray(), "liked it")), relays))
                assertTrue(client.publishAndConfirm(author.sign(EventTemplate<Event>(1_700_000_001L, 1, emptyArray(), "a plain note")), relays))
            }
            runComposeUiTest {
                setContent { KindUsageScreen(7, EmptyNav()) { EventColumn(it, client, relays) } }
                onNodeWithText("7 · Reaction").assertExists()
                onNodeWithText("NIP-25").assertExists()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("liked it").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("a plain note").assertDoesNotExist()
            }
        } finally {
            client.close()
            relay.stop(1000)
        }
    }
}
