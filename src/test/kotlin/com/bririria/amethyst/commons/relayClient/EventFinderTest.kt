/*
 * Checks relay fetching and AUTH with a full AccountSessionManager whose only default relay is a
 * LocalRelay. withAccountOn builds the client, the scope and preferences in a temporary folder,
 * runs the test, and always cancels, closes and stops the relay in that order. One test shows that
 * showing a note that is missing from the cache makes the event finder load it from the relay. The
 * other shows that an auth-requiring relay, connected before any login, accepts and serves the
 * account's note once it logs in.
 */
package com.bririria.amethyst.commons.relayClient

import androidx.compose.ui.test.ExperimentalTestApi
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class EventFinderTest {
    /**
     * The caller starts the relay, and this helper stops it in finally even when the block fails.
     */
    private fun withAccountOn(
        relay: LocalRelay,
        block: (AccountSessionManager, NostrClient) -> Unit,
    ) {
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // A fresh folder per test keeps stored accounts and the secret key file apart between
        // tests.
        val folder = Files.createTempDirectory("finder").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The manager gets the shared client and this relay as its only default relay.
            block(AccountSessionManager(client, prefs, scope, setOf(relayUrl)), client)
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    @Test
    fun aShownNoteMissingFromTheCacheIsLoadedFromTheRelay() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val someoneElse = NostrSignerInternal(KeyPair())
        // Signed by a key other than the account's, so the note reaches the account only by
        // fetching.
        val stored = runBlocking { someoneElse.sign(TextNoteEvent.build("found later")) }
        val publisher = NostrClient()
        // publishAndConfirm waits until the relay accepts the event; this separate client is then
        // closed, so only the account's own client can fetch it.
        runBlocking { publisher.publishAndConfirm(stored, setOf(relayUrl)) }
        publisher.close()
        withAccountOn(relay) { manager, _ ->
            val account = runBlocking { manager.login(KeyPair().privKey!!.toHexKey(), transientAccount = true) }
            val note = LocalCache.getOrCreateNote(stored.id)
            // The cache knows the id but has no event, so a non-null event later can only come
            // from the fetch.
            assertNull(note.event)
            val viewModel = AccountViewModel(account)
            runUiTest {
                setContent { EventFinderFilterAssemblerSubscription(note, account, viewModel.dataSources().eventFinder) }
                // The composable's subscription must fetch the note within 30 s.
                waitUntil(timeoutMillis = 30_000) { note.event != null }
            }
            assertEquals("found later", note.event?.content)
        }
    }

    @Test
    fun aRelayThatRequiresAuthIsReadAndWrittenOnceSomeoneLogsIn() {
        // This relay answers only clients that have authenticated.
        val relay = LocalRelay(requireAuth = true, log = {}).startAndWait()
        withAccountOn(relay) { manager, client ->
            val relayUrl = manager.defaultRelays.single()
            // The client is made and connected before anyone logs in, as at the program's start.
            client.connect(setOf(relayUrl))
            // Waits until the relay has sent its AUTH challenge, so the login below happens on a
            // connection already waiting for AUTH.
            runBlocking { withTimeout(10_000) { while (client.relayAuthState.value[relayUrl]?.challenge == null) delay(20) } }

            val account = runBlocking { manager.login(KeyPair().privKey!!.toHexKey(), transientAccount = true) }
            val note = runBlocking { account.sendNote("behind auth") }
            // The note stored on the relay shows that the write was accepted after AUTH.
            runBlocking { withTimeout(10_000) { while (relay.query(listOf(Filter(ids = listOf(note.id)))).isEmpty()) delay(50) } }
            // The account's own subscription, refused before the AUTH, brings the note back.
            runBlocking { withTimeout(10_000) { while (LocalCache.getNoteIfExists(note.id)?.relays?.contains(relayUrl) != true) delay(50) } }
            // Read after the note came back: the relay answers the AUTH before it serves the account.
            assertEquals(RelayAuthSnapshot.Phase.AUTHENTICATED, client.relayAuthState.value[relayUrl]?.phase)
        }
    }
}
