/*
 * Exercises settings jobs end to end against a local relay. It covers exporting, clearing and
 * importing stored events from the settings screen, rejecting forged events on import, and the
 * per-relay authentication block. Each test builds its own relay, client and DesktopAppModules
 * over a fresh temporary directory and closes them in a finally block. One key pair and signer
 * sign every note the class makes.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.relay.LocalRelayStore
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    private val keys = KeyPair()
    private val signer = NostrSignerInternal(keys)

    /**
     * Signs a kind-1 note with a fixed timestamp. Two notes differ only in their text, so their
     * ids differ too.
     */
    private fun note(text: String): Event = runBlocking { signer.sign(EventTemplate<Event>(1_700_000_000, 1, emptyArray(), text)) }

    @Test
    fun receivedEventsAreExportedClearedAndImportedFromTheSettingsScreen() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("settings").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            val notes = listOf(note("one"), note("two"))
            runBlocking {
                notes.forEach { assertTrue(client.publishAndConfirm(it, relays)) }
                // Reads the author's events back from the relay for up to five seconds before
                // login. The screen later counts these two events as stored.
                client.fetchAllWithHooks(relays.associateWith { listOf(Filter(authors = listOf(keys.pubKey.toHexKey()))) }, timeout = 5_000) { _, _ -> true }
                sessionManager.login(NSec.create(keys.privKey!!.toHexKey()))
            }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                onNodeWithContentDescription("Settings").performScrollTo().performClick()
                onNodeWithTag("settings_search").performTextInput("event store")
                // The search "event store" also hides unrelated sections such as relay
                // authentication.
                onNodeWithText("Relay authentication").assertDoesNotExist()
                // Waits up to ten seconds for any node containing the text, since each job's
                // result appears some time after its click.
                fun waitFor(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
                waitFor("2 events stored")
                onNodeWithText("Export").performClick()
                waitFor("Exported to")
                onNodeWithText("Clear").performClick()
                // Clear empties the store, and Import then brings both events back as new,
                // restoring the count of two.
                waitFor("0 events stored")
                onNodeWithText("Import").performClick()
                waitFor("Imported 2 new events")
                onNodeWithText("2 events stored").assertExists()
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    @Test
    fun anImportKeepsOnlyEventsWhoseIdAndSignatureCheckOut() =
        runBlocking {
            // The store is an events.db file in a temporary directory, which is deleted with the
            // directory at the end.
            val dir = Files.createTempDirectory("import").toFile()
            val store = LocalRelayStore(File(dir, "events.db"))
            try {
                val good = note("kept")
                // Changing the text inside a signed event's JSON keeps the old id and signature,
                // so the forged line no longer checks out.
                val forged = note("original").toJson().replace("original", "changed")
                // The input mixes a valid event, the forged one, a line that isn't JSON and an
                // empty line, and only the first is expected back.
                val file = File(dir, "in.jsonl").apply { writeText(listOf(good.toJson(), forged, "not json", "").joinToString("\n")) }
                // importEvents returns the events it added, here only the valid one, and count
                // then reads one.
                assertEquals(listOf(good.id), store.importEvents(file).map { it.id })
                assertEquals(1, store.count.value)
                // Importing the same file again adds nothing.
                store.importEvents(file)
                assertEquals(1, store.count.value)
            } finally {
                store.close()
                dir.deleteRecursively()
            }
        }

    @Test
    fun theClientDoesNotLogInToABlockedRelayUntilTheBlockIsRemoved() {
        val log = Collections.synchronizedList(ArrayList<String>())
        // The relay demands authentication, and each log line it writes goes into a synchronized
        // list. The assertions read a snapshot of that list through toList.
        val relay = LocalRelay(host = "localhost", requireAuth = true, log = { log += it }).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val url = relays.single()
        // The cast gives access to authSigner, which is set below.
        val client = connectRelays(relays) as NostrClient
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("auth").toFile())
        try {
            runBlocking {
                // With this BLOCK decision stored, the publish below is refused and the relay logs
                // no authenticated line, even though a signer is set.
                modules.relayAuthLedger.setDecision(url.url, RelayAuthDecision.BLOCK)
                client.authSigner = signer
                assertFalse(client.publishAndConfirm(note("blocked"), relays))
                assertTrue(log.toList().none { it.startsWith("authenticated") }, log.toString())

                // Removing the block reconnects: the relay's new challenge is answered.
                modules.relayAuthLedger.removeDecision(url.url)
                assertTrue(client.publishAndConfirm(note("allowed"), relays))
                assertTrue(log.toList().any { it.startsWith("authenticated ${keys.pubKey.toHexKey()}") }, log.toString())
                // After the successful login, the ledger holds the url both as last used and as a
                // current session.
                assertEquals(setOf(url.url), modules.relayAuthLedger.store.allLastUsed().keys)
                assertEquals(setOf(url.url), modules.relayAuthLedger.sessions.value)
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
