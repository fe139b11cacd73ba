/*
 * Runs CommunityScreen end to end against an in-process LocalRelay. The community owner publishes
 * a community definition, one post that points at it and one that does not; then a different,
 * freshly logged-in account opens the screen. The screen must take its title from the definition
 * and list only the tagged post, with EventColumn drawing the feed from the same client and
 * relays. The relay, the client and the coroutine scope are released in finally whatever the
 * outcome.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.communities

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.deck.EventColumn
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CommunityScreenTest {
    @Test
    fun showsTheCommunityByItsNameAndOnlyThePostsMadeInIt() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        // The relay runs on a free port, so the URL is built from boundPort.
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("community").toFile()
        try {
            val owner = NostrSignerInternal(KeyPair())
            // The community address in kind:pubkey:d-tag form, matching the definition's d tag
            // kotlin.
            val address = "34550:${owner.pubKey}:kotlin"
            runBlocking {
                val definition = owner.sign(EventTemplate<Event>(1_700_000_000L, 34550, arrayOf(arrayOf("d", "kotlin"), arrayOf("name", "Kotlin Devs")), ""))
                // The a tag holding the address is what ties this post to the community; the
                // outside post has no such tag.
                val inside = owner.sign(EventTemplate<Event>(1_700_000_001L, 1, arrayOf(arrayOf("a", address)), "posted in the community"))
                val outside = owner.sign(EventTemplate<Event>(1_700_000_002L, 1, emptyArray(), "posted elsewhere"))
                // publishAndConfirm must report success for each event before the screen opens, so
                // the relay already holds all three.
                listOf(definition, inside, outside).forEach { assertTrue(client.publishAndConfirm(it, relays)) }
            }
            // The account preferences and the secret key file live in a temporary folder.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The viewer logs in with a new random key rather than the owner's, so the screen has
            // to fetch the owner's events from the relays.
            val account = runBlocking { AccountSessionManager(client, prefs, scope, relays).login(NSec.create(KeyPair().privKey!!.toHexKey())) }

            runUiTest {
                setContent {
                    // The screen receives the community by kind, owner key and d tag, and the
                    // trailing lambda builds an EventColumn for the value the screen passes to it.
                    CommunityScreen(34550, owner.pubKey, "kotlin", AccountViewModel(account), EmptyNav()) { EventColumn(it, client, relays) }
                }
                // The definition comes from the relays and names the screen.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Kotlin Devs").fetchSemanticsNodes().isNotEmpty() }
                // The waits are bounded at 30 seconds because the events arrive asynchronously
                // from the relay.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("posted in the community").fetchSemanticsNodes().isNotEmpty() }
                // This is checked only after the tagged post has appeared.
                onNodeWithText("posted elsewhere").assertDoesNotExist()
            }
        } finally {
            // Runs even when an assertion fails, so the client's connections and the relay do not
            // outlive the test.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }
}
