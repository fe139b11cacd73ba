/*
 * Drives the desktop shell against a local relay. Notes are published and confirmed first, the
 * user logs in with the same keys as one of them, and then the Compose UI is set up with
 * AppContent and AppShell. The first test moves between the deck and the user's profile through
 * the picture and the name, and comes back each time. The second adds a feed column with a kind
 * query and checks that a replaceable event's newer version replaces the older card instead of
 * joining it. Both tests close the client, the modules and the relay in finally, whatever the
 * outcome.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppShellTest {
    @Test
    fun loggedInUserSeesTheDeckOpensTheirProfileAndComesBack() {
        // The relay URL is built from the port the relay actually bound.
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("shell").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            runBlocking {
                val author = NostrSignerInternal(KeyPair())
                // The note comes from a random author who is not the user, so the deck shows it
                // but the user's profile must not.
                assertTrue(client.publishAndConfirm(author.sign(EventTemplate<Event>(1_700_000_000L, 1, emptyArray(), "hello deck")), relays))
            }
            val keys = KeyPair()
            runBlocking {
                // The user's own note, signed with the keys used for login below and timestamped
                // 100 seconds after the other note.
                val own = NostrSignerInternal(keys).sign(EventTemplate<Event>(1_700_000_100L, 1, emptyArray(), "my own note"))
                assertTrue(client.publishAndConfirm(own, relays))
            }
            // Logging in with the nsec of the same keys makes the account the author of "my own
            // note".
            val account = runBlocking { sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            // The display name read from the cache is both the content description of the user's
            // picture and the text of their name, and the selectors below find them by it.
            val name = LocalCache.getOrCreateUser(account.pubKey).toBestDisplayName()
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                // The deck has loaded once the other author's note appears.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("hello deck").fetchSemanticsNodes().isNotEmpty() }

                // The user's picture (on the bar or on their note) opens their profile: their own notes only.
                onAllNodesWithContentDescription(name)[0].performClick()
                // The wait is for the user's own note first; only then is the deck note's absence
                // a real check and not a race.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("my own note").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("hello deck").assertDoesNotExist()
                // A profile screen must not show the "Not joined yet" text.
                onNodeWithText("Not joined yet").assertDoesNotExist()

                // Back must restore the deck, with the other author's note visible again.
                onNodeWithContentDescription("Back").performClick()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("hello deck").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Not joined yet").assertDoesNotExist()

                // So does their name, on the bar and on their note in the deck.
                for (index in 0..1) {
                    // Two nodes carry the name, one on the bar and one on the user's note in the
                    // deck; indices 0 and 1 click each of them in turn.
                    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(name).fetchSemanticsNodes().size == 2 }
                    onAllNodesWithText(name)[index].performClick()
                    // The wait for the deck note to disappear proves the click really switched
                    // screens before the own note is checked.
                    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("hello deck").fetchSemanticsNodes().isEmpty() }
                    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("my own note").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithContentDescription("Back").performClick()
                    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("hello deck").fetchSemanticsNodes().isNotEmpty() }
                }
            }
        } finally {
            // The client closes before the modules and the relay, so nothing reconnects while
            // teardown runs.
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    @Test
    fun aColumnOfReplaceableKindsShowsTheirCardsInTheirNewestVersion() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("shell").toFile())
        val author = NostrSignerInternal(KeyPair())
        try {
            runBlocking {
                // A kind 10050 list naming one relay, published by an author other than the one
                // who logs in.
                val inbox = author.sign(EventTemplate<Event>(1_700_000_000L, 10050, arrayOf(arrayOf("relay", "wss://inbox.example/")), ""))
                assertTrue(client.publishAndConfirm(inbox, relays))
                // The login key is fresh and unrelated to the list's author.
                modules.sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey()))
            }
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, DesktopAppServices(modules), client, relays) } }
                // A feed is added through the UI with the title "Inboxes" and the query
                // "kind:10050", then opened as a column.
                onNodeWithContentDescription("Feeds and workspaces").performClick()
                onNodeWithText("Add feed").performClick()
                onNode(hasSetTextAction() and hasText("Title")).performTextInput("Inboxes")
                onNode(hasSetTextAction() and hasText("Query", substring = true)).performTextInput("kind:10050")
                onNodeWithText("Save").performClick()
                onNodeWithText("Inboxes").performClick()
                // The card shows the relay as its bare host, so the exact text "inbox.example" is
                // matched.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("inbox.example").fetchSemanticsNodes().isNotEmpty() }

                // A newer list of the same author takes the old one's row.
                val newer = runBlocking { author.sign(EventTemplate<Event>(1_700_000_100L, 10050, arrayOf(arrayOf("relay", "wss://newer.example/")), "")) }
                assertTrue(runBlocking { client.publishAndConfirm(newer, relays) })
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("newer.example").fetchSemanticsNodes().isNotEmpty() }
                // After idle there must be exactly one "newer.example" card and no old host: the
                // newer version replaced the row instead of adding one.
                waitForIdle()
                assertEquals(1, onAllNodesWithText("newer.example").fetchSemanticsNodes().size)
                onNodeWithText("inbox.example").assertDoesNotExist()
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
