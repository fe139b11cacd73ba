/*
 * Tests the edit sheet of a meeting-space room, opened from the room's note card. withMyRoomCard
 * logs a fresh account in against an in-process LocalRelay, puts a signed room event into
 * LocalCache without publishing it, renders the card and opens the sheet through its More options
 * menu. Each test then edits the room, closes it, or fails to save, and reads the relay to see
 * what the sheet published. Because the relay starts empty, any room event found there came from
 * the sheet.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.nests.room.edit

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip19Bech32.toNpub
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent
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
class EditNestSheetTest {
    /**
     * Logs into [keys] (read-only with [readOnly]) against a relay stand-in, puts a room of that
     * user in the cache and shows its note card.
     */
    private fun withMyRoomCard(
        readOnly: Boolean = false,
        block: suspend ComposeUiTest.(LocalRelay, AccountViewModel) -> Unit,
    ) {
        // The room and the login share this key pair, so the account owns the room it edits.
        val keys = KeyPair()
        val relay = LocalRelay(log = {}).startAndWait()
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("nest").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The manager knows only this relay, so anything the sheet publishes lands there.
            val manager = AccountSessionManager(client, prefs, scope, setOf(RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!))
            // A read-only login uses the npub and so has no private key; otherwise the nsec lets
            // the account sign.
            val key = if (readOnly) keys.pubKey.toNpub() else NSec.create(keys.privKey!!.toHexKey())
            val accountViewModel = AccountViewModel(runBlocking { manager.login(key) })
            // The d tag room-1 gives the address the edit must keep, room and summary hold the
            // name and the description, status is open, and the p tag lists the owner with the
            // Host role.
            val tags = arrayOf(arrayOf("d", "room-1"), arrayOf("room", "Morning chat"), arrayOf("summary", "Coffee talk"), arrayOf("status", "open"), arrayOf("p", keys.pubKey.toHexKey(), "", "Host"))
            // The event is round-tripped through JSON and goes only into the cache; it is never
            // sent to the relay.
            val room = Event.fromJson(NostrSignerInternal(keys).signSync<Event>(1_700_000_000, MeetingSpaceEvent.KIND, tags, "").toJson())
            LocalCache.justConsume(room, null, true)
            // The card is rendered from the addressable note that the cache stored under the
            // event's address.
            val note = LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(room)!!)!!
            runUiTest {
                setContent { NoteCompose(note, accountViewModel, EmptyNav()) }
                onNodeWithText("Morning chat").assertExists()
                onNodeWithText("open").assertExists()
                // The sheet opens from the card's overflow menu, and the text field holding the
                // current name shows that it is open.
                onNodeWithContentDescription("More options").performClick()
                onNodeWithText("Edit room").performClick()
                onNode(hasSetTextAction() and hasText("Morning chat")).assertExists()
                // The test body runs inside the same UI test, with the sheet already open.
                block(relay, accountViewModel)
            }
        } finally {
            // Runs whatever the outcome, releasing the scope, the client and the relay.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    /**
     * All the room events this author has on the relay, cast to MeetingSpaceEvent so that their
     * tag accessors can be used.
     */
    private fun LocalRelay.rooms(author: String) = query(listOf(Filter(kinds = listOf(MeetingSpaceEvent.KIND), authors = listOf(author)))).map { it as MeetingSpaceEvent }

    @Test
    fun editingTheRoomFromItsCardPublishesTheNewNameUnderTheSameAddress() =
        withMyRoomCard { relay, accountViewModel ->
            val name = onNode(hasSetTextAction() and hasText("Name"))
            // A name made only of spaces disables Save.
            name.performTextReplacement("  ")
            onNodeWithText("Save").assertIsNotEnabled()
            name.performTextReplacement("Evening chat")
            onNodeWithText("Save").assertIsEnabled().performClick()
            // Publishing is asynchronous, so the test waits for the relay to hold the edit.
            waitUntil(timeoutMillis = 10_000) { relay.rooms(accountViewModel.account.pubKey).isNotEmpty() }
            // Exactly one room event, the edit, because the original was never published.
            val published = relay.rooms(accountViewModel.account.pubKey).single()
            // The d tag is unchanged, so the edit replaces the room under the same address, and
            // the untouched summary is carried over.
            assertEquals("room-1", published.dTag())
            assertEquals("Evening chat", published.room())
            assertEquals("Coffee talk", published.summary())
            // The sheet closes after a successful save, and the card then shows the new name.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Evening chat").assertExists()
        }

    @Test
    fun closingTheRoomAsksFirstAndPublishesItClosed() =
        withMyRoomCard { relay, accountViewModel ->
            onNodeWithText("Close room").performClick()
            onNodeWithText("Close this room?").assertExists()
            // Two Cancel buttons are on screen, and the last one is taken so that only the dialog
            // is dismissed.
            onAllNodesWithText("Cancel").onLast().performClick()
            onNodeWithText("Close this room?").assertDoesNotExist()
            // Cancelling publishes nothing.
            assertTrue(relay.rooms(accountViewModel.account.pubKey).isEmpty())

            onNodeWithText("Close room").performClick()
            // The dialog's confirm button, above the sheet's.
            onAllNodesWithText("Close room").onLast().performClick()
            waitUntil(timeoutMillis = 10_000) { relay.rooms(accountViewModel.account.pubKey).isNotEmpty() }
            val closed = relay.rooms(accountViewModel.account.pubKey).single()
            // Only the status changes, to closed; the d tag and the name stay the same.
            assertEquals(listOf("room-1", "Morning chat", "closed"), listOf(closed.dTag(), closed.room(), closed.status()))
            // The card shows the closed status once the change has come through.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("closed").fetchSemanticsNodes().isNotEmpty() }
        }

    @Test
    fun aReadOnlyLoginKeepsTheSheetOpenWithTheSignerError() =
        withMyRoomCard(readOnly = true) { relay, accountViewModel ->
            onNode(hasSetTextAction() and hasText("Morning chat")).performTextReplacement("Evening chat")
            onNodeWithText("Save").performClick()
            // Saving needs a signature that this login cannot make, so the sheet shows the
            // signer's error.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("This login can't sign: it has no private key").fetchSemanticsNodes().isNotEmpty() }
            // Save is still shown and enabled, which means the sheet did not close.
            onNodeWithText("Save").assertIsEnabled()
            // Nothing reached the relay.
            assertTrue(relay.rooms(accountViewModel.account.pubKey).isEmpty())
        }
}
