/*
 * Opens ThreadScreen on the middle note of a three-note thread and checks that it shows the root,
 * the note itself and a later reply. A fresh account logged in against a local relay publishes the
 * root, then its own reply to it. A third key's reply to that reply goes only into LocalCache, and
 * that key's like goes only to the relay. The like can therefore only appear if the thread screen
 * asks the relay for it. Each UI check polls with waitUntil, because the data arrives
 * asynchronously from the relay and the cache.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.ThreadScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.replyTemplate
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ThreadViewTest {
    @Test
    fun aNoteOpensInTheThreadViewWithItsRootAndItsReplies() {
        // A local relay is started for this test; the finally block stops it, along with the
        // client and scope.
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("thread").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The session manager gets the relay as its only relay, and a fresh nsec logs in.
            val account = runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl)).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // The root is the account's own published note.
            val root = runBlocking { account.sendNote("the root of this thread") }
            // The middle note is the account's signed reply to the root, sent through
            // sendAutomatic. It is the note the thread opens on.
            val middle = runBlocking { account.sign(replyTemplate("my own answer", root)).also { account.sendAutomatic(it) } }

            // Someone else's reply, as a feed brings it into the cache.
            val other = NostrSignerInternal(KeyPair())
            val template = replyTemplate("a reply from someone else", middle)
            // The other key signs the reply template, and the JSON round trip yields the factory's
            // typed event.
            val theirs = Event.fromJson(other.signSync<Event>(template.createdAt, template.kind, template.tags, template.content).toJson())
            // This reply goes straight into the cache with the relay as its source; it is never
            // published.
            LocalCache.justConsume(theirs, relayUrl, false)
            // Their like of the note is only on the relay: the thread asks for it.
            val like = Event.fromJson(other.signSync<Event>(template.createdAt, 7, arrayOf(arrayOf("e", middle.id), arrayOf("p", middle.pubKey)), "+").toJson())
            // The like is published only to the relay, and the assertion requires the relay to
            // confirm it.
            assertTrue(runBlocking { client.publishAndConfirm(like, setOf(relayUrl)) })

            runUiTest {
                // Opening on middle.id means the root has to be found through the note's thread
                // tags.
                setContent { ThreadScreen(middle.id, AccountViewModel(account), EmptyNav()) }
                onNodeWithText("Thread").assertExists()
                // The root shows up once the thread is resolved, which may need the relay, hence
                // the 30 s wait.
                waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("the root of this thread")).fetchSemanticsNodes().isNotEmpty() }
                // The note itself, and again as the preview over the reply field.
                assertEquals(2, onAllNodes(hasText("my own answer")).fetchSemanticsNodes().size)
                // The replies follow; the list scrolls to the reply.
                waitUntil(timeoutMillis = 30_000) {
                    // performScrollToNode throws while the reply node does not exist yet, so
                    // runCatching turns each failure into another retry.
                    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText("a reply from someone else")) }.isSuccess
                }
                // The note shows the like; the root and the note each count their reply.
                waitUntil(timeoutMillis = 30_000) { onAllNodes(hasContentDescription("Liked")).fetchSemanticsNodes().size == 1 }
                // Worked count: the root counts the middle note and the middle note counts the
                // other key's reply, so exactly two nodes carry "Replies".
                assertEquals(2, onAllNodes(hasContentDescription("Replies")).fetchSemanticsNodes().size)
            }
        } finally {
            // Teardown cancels the scope before closing the client and stopping the relay.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }
}
