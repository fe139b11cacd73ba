/*
 * UI test of marketplace cards. A stall (30017) and a listing (30402) are placed in the local
 * cache. The collections (30405) and shipping options (30406) they point to exist only on a local
 * relay, so the cards must fetch them. It logs in a new account against that relay, renders both
 * cards in one column, and waits for text that only the fetched events can give.
 */
package com.bririria.amethyst.commons.nip15Marketplace

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.note.NoteRenderer
import com.bririria.amethyst.commons.ui.note.rendererFor
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class MarketCardsTest {
    @Test
    fun aStallAndAListingShowTheirZonesPriceSpecsCollectionAndBothShippingRows() {
        // `startAndWait` returns once the relay is listening, so `boundPort` is known.
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        // SupervisorJob keeps one failing child from cancelling the others; the scope is cancelled
        // in `finally`.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("market").toFile()
        val merchant = NostrSignerInternal(KeyPair())
        // `m` goes into the kind:author:d coordinates that tie events together.
        val m = merchant.pubKey

        fun signed(
            kind: Int,
            content: String,
            vararg tags: Array<String>,
        ) = Event.fromJson(merchant.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

        try {
            val stall =
                signed(
                    30017,
                    """{"id":"s1","name":"Mugs and More","currency":"USD","shipping":[{"id":"z1","name":"Domestic","cost":0,"regions":["US"]},{"id":"z2","name":"Europe","cost":12.5,"regions":["DE","FR","IT"]}]}""",
                    arrayOf("d", "s1"),
                )
            // The listing names one own option and two collections: "kitchen", which lists the
            // mug, and "garden", which does not.
            val listing =
                signed(
                    30402,
                    "A sturdy mug.",
                    arrayOf("d", "mug"),
                    arrayOf("title", "Blue Mug"),
                    arrayOf("price", "15", "USD"),
                    arrayOf("stock", "7"),
                    arrayOf("spec", "Material", "Stoneware"),
                    arrayOf("spec", "Volume", "350 ml"),
                    arrayOf("shipping_option", "30406:$m:own-post"),
                    arrayOf("a", "30405:$m:kitchen"),
                    arrayOf("a", "30405:$m:garden"),
                )
            // The kitchen collection links back to the mug and brings its own courier option.
            val collection =
                signed(30405, "", arrayOf("d", "kitchen"), arrayOf("title", "Kitchen"), arrayOf("a", "30402:$m:mug"), arrayOf("shipping_option", "30406:$m:courier"))
            val stranger = signed(30405, "", arrayOf("d", "garden"), arrayOf("title", "Garden"), arrayOf("a", "30402:$m:rake"))
            // own-post costs 4, shown as "4 USD", while the courier costs 0 with service
            // "express".
            val ownOption = signed(30406, "", arrayOf("d", "own-post"), arrayOf("title", "Post"), arrayOf("price", "4", "USD"), arrayOf("country", "us"))
            val courier = signed(30406, "", arrayOf("d", "courier"), arrayOf("title", "Courier"), arrayOf("price", "0", "USD"), arrayOf("service", "express"))
            // A shipping row opens its option, which has a card of its own.
            assertEquals(NoteRenderer.ShippingOption, rendererFor(ownOption))
            runBlocking {
                // Only the collections and options go to the relay; the stall and listing never
                // do.
                listOf(collection, stranger, ownOption, courier).forEach { assertTrue(client.publishAndConfirm(it, setOf(relayUrl))) }
            }
            // Preferences and the secret key file live in the temp folder.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val manager = AccountSessionManager(client, prefs, scope, setOf(relayUrl))
            // A new key logs in, so it has no prior data.
            val accountViewModel = AccountViewModel(runBlocking { manager.login(NSec.create(KeyPair().privKey!!.toHexKey())) })
            // The deck brings the stall and the listing; their collection and options are fetched from the relay.
            val notes =
                listOf(stall, listing).map {
                    // `justConsume` puts each event into the cache, and the addressable note is
                    // then looked up by the event's address.
                    LocalCache.justConsume(it, relayUrl, true)
                    LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(it)!!)!!
                }
            runUiTest {
                setContent { Column { notes.forEach { NoteCompose(it, accountViewModel, EmptyNav()) } } }
                onNodeWithText("Mugs and More").assertExists()
                onNodeWithText("Prices in USD").assertExists()
                onNodeWithText("Domestic").assertExists()
                onNodeWithText("1 region").assertExists()
                // 12.5 is shown with two decimals.
                onNodeWithText("12.50 USD").assertExists()
                onNodeWithText("3 regions").assertExists()

                onNodeWithText("Blue Mug").assertExists()
                onNodeWithText("15 USD").assertExists()
                onNodeWithText("7 in stock").assertExists()
                onNodeWithText("Stoneware").assertExists()
                // "In Kitchen" can only appear after the collection arrives from the relay.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("In Kitchen").fetchSemanticsNodes().isNotEmpty() }
                // Until an option loads, its row shows a name read from its `d` tag: wait for what only the loaded options give.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Express · Via Kitchen").fetchSemanticsNodes().isNotEmpty() }
                // "4 USD" comes only from the fetched own-post option.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("4 USD").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Post").assertExists()
                onNodeWithText("Courier").assertExists()
                // Free: the stall's domestic zone and the collection's courier.
                onAllNodesWithText("Free shipping").assertCountEquals(2)
                // The listing names the garden collection too, but that one does not list it.
                onNodeWithText("In Garden").assertDoesNotExist()
            }
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }
}
