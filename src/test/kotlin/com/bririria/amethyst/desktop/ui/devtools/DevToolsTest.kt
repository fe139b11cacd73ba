/*
 * Exercises the developer tools, and a notice from the account, through the full shell against a
 * local relay. withShell starts the relay, client and modules, runs a seed step that publishes
 * events, and logs in with a string built from a fresh key pair. It then composes the shell and
 * hands that key pair to the UI steps, with cleanup in finally. Each test supplies its own login
 * format, seed and clicks: a kind's usage grouped by client tag, the event inspector, the relay
 * probe, and a read-only login's failed report.
 */
package com.bririria.amethyst.desktop.ui.devtools

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

/** The developer tools and the account's notices, reached from the shell as a user does. */
@OptIn(ExperimentalTestApi::class)
class DevToolsTest {
    /**
     * Seeding runs before login, so the events are already on the relay when the account starts.
     * The same KeyPair goes to seed, login and block, so one test can publish, log in and search
     * as one key.
     */
    private fun withShell(
        login: (KeyPair) -> String,
        seed: suspend (INostrClient, Set<NormalizedRelayUrl>, KeyPair) -> Unit,
        block: suspend ComposeUiTest.(KeyPair) -> Unit,
    ) {
        val relay = LocalRelay(log = {}).startAndWait()
        val relays = relaysFromSetting("ws://127.0.0.1:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("devtools").toFile())
        val sessionManager: AccountSessionManager = modules.sessionManager
        try {
            val keys = KeyPair()
            runBlocking {
                seed(client, relays, keys)
                sessionManager.login(login(keys))
            }
            runUiTest {
                // Services are created inside the composition from the same modules the session
                // manager belongs to.
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, DesktopAppServices(modules), client, relays) } }
                block(keys)
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    /**
     * Matches by substring and polls for up to 30 seconds.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Logs in with the private key encoded as nsec, so the account can sign.
     */
    private val nsecOf: (KeyPair) -> String = { NSec.create(it.privKey!!.toHexKey()) }

    @Test
    fun aKindOpensItsUsageOnTheRelaysByClient() =
        withShell(nsecOf, { client, relays, _ ->
            listOf("amethyst", "amethyst", "other").forEach { app ->
                val reaction = NostrSignerInternal(KeyPair()).signSync<Event>(TimeUtils.now(), 7, arrayOf(arrayOf("e", "a".repeat(64)), arrayOf("client", app)), "+")
                assertTrue(client.publishAndConfirm(reaction, relays))
            }
        }) {
            onNodeWithContentDescription("Dev tools").performScrollTo().performClick()
            onNode(hasSetTextAction()).performTextInput("reaction")
            // Typing "reaction" offers kind 7, whose usage is then queried.
            onNodeWithText("7").performClick()
            waitForText("amethyst: 2 events, 2 authors")
            // All three reactions come from the single relay, which answers with events.
            waitForText("DONE: 1 of 1 relays answered, 1 with events; 3 events")
            onNodeWithText("other: 1 events, 1 authors").assertExists()
        }

    @Test
    fun theInspectorChecksAPastedEventAndDecodesAnNevent() =
        withShell(nsecOf, { _, _, _ -> }) { keys ->
            val event = NostrSignerInternal(keys).signSync<Event>(TimeUtils.now(), 1, emptyArray(), "inspect me")
            onNodeWithContentDescription("Dev tools").performScrollTo().performClick()
            onNodeWithText("Inspector").performClick()
            val field = onNode(hasSetTextAction())
            field.performTextInput(event.toJson())
            // The untouched signed event is reported as valid.
            waitForText("Valid")
            // Changing one letter of the content leaves the old id in the JSON, which no longer
            // matches the recomputed one.
            field.performTextReplacement(event.toJson().replace("inspect me", "inspect mE"))
            waitForText("Flagged: ID_MISMATCH")
            // An nevent built from the event's id, author and kind decodes, and the id appears in
            // the output.
            field.performTextReplacement(NEvent.create(event.id, event.pubKey, 1, emptyList()))
            waitForText("Decoded nevent")
            assertTrue(onAllNodes(hasText(event.id)).fetchSemanticsNodes().isNotEmpty())
        }

    @Test
    fun theProbeFindsTheNewestNoteAndRefusesABadAuthor() =
        withShell(nsecOf, { client, relays, keys ->
            val signer = NostrSignerInternal(keys)
            // The older note is 60 seconds earlier, so the probe should report the newest one.
            assertTrue(client.publishAndConfirm(signer.signSync<Event>(TimeUtils.now() - 60, 1, emptyArray(), "my older note"), relays))
            assertTrue(client.publishAndConfirm(signer.signSync<Event>(TimeUtils.now(), 1, emptyArray(), "my newest note"), relays))
        }) { keys ->
            onNodeWithContentDescription("Dev tools").performScrollTo().performClick()
            onNodeWithText("Relay probe").performClick()
            // The kinds and authors inputs are told apart by the text they contain.
            onNode(hasSetTextAction() and hasText("kinds")).performTextInput("1")
            val authors = onNode(hasSetTextAction() and hasText("authors", substring = true))
            authors.performTextInput(NPub.create(keys.pubKey.toHexKey()))
            onNodeWithText("Probe").performClick()
            waitForText("FOUND")
            waitForText("my newest note")
            // An undecodable npub is refused before probing, and the earlier FOUND result
            // disappears.
            authors.performTextReplacement("npub1bad")
            onNodeWithText("Probe").performClick()
            waitForText("Not valid: AUTHORS \"npub1bad\"")
            onNodeWithText("FOUND", substring = true).assertDoesNotExist()
        }

    @Test
    fun aReadOnlyLoginsFailedReportShowsOnTheSnackbar() =
        withShell({ NPub.create(it.pubKey.toHexKey()) }, { client, relays, _ ->
            assertTrue(client.publishAndConfirm(NostrSignerInternal(KeyPair()).signSync<Event>(TimeUtils.now(), 1, emptyArray(), "report me"), relays))
        }) {
            // A read-only login gets no reply field or vote button (they ask isWriteable); the note's menu still reports.
            waitForText("report me")
            onNodeWithContentDescription("More options").performClick()
            onNodeWithText("Report as spam").performClick()
            // The snackbar text carries the signer's refusal, which names the missing private key.
            waitForText("The signer did not sign: This login can't sign: it has no private key")
        }
}
