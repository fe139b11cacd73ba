/*
 * Exercises the chat features end to end: gift-wrapped direct messages, geohash cells, reaction
 * chips that toggle, the geohash teleport screen, minichat threads and swipe-to-reply. Most tests
 * start a LocalRelay on a free port and connect one client to it. They build accounts that share
 * that client but each keep a separate LocalCache, drive Compose screens through runUiTest, and
 * check both the UI and what the relay stored. Each networked test closes the client, stops the
 * relay and cancels the scope in finally, so a failed assertion does not leave sockets or
 * coroutines running.
 */
package com.bririria.amethyst.commons.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.chats.ui.SwipeToReply
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip28PublicChats.PublicChatChannel
import com.bririria.amethyst.commons.ui.platform.geohashCellOf
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatReactionChips
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.geohashChat.GeohashTeleportScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat.MinichatScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppNavigator
import com.bririria.amethyst.desktop.ui.chats.ChatroomScreen
import com.bririria.quartz.experimental.geohashChat.GeohashChatEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip17Dm.messages.ChatMessageEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip59Giftwrap.seals.SealedRumorEvent
import com.bririria.quartz.nip59Giftwrap.wraps.GiftWrapEvent
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChatJobsTest {
    /**
     * Accounts built here run their background work on this scope; SupervisorJob keeps one failing
     * child from cancelling the others until a test cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** An account with its own cache, so two of them in one test see only what reaches each. */
    private fun account(
        client: INostrClient,
        relays: Set<NormalizedRelayUrl>,
    ): Account {
        // A fresh key pair per call makes each account a distinct user, and the new LocalCache
        // means a message only shows up in the other account after travelling through the relay.
        val keys = KeyPair()
        return Account(AccountSettings(keys, relays), NostrSignerInternal(keys), client, scope, LocalCache())
    }

    /**
     * Polls every 50 ms and throws a timeout exception after 20 s; it blocks the calling thread
     * and is called outside the runUiTest blocks.
     */
    private fun waitFor(check: () -> Boolean) = runBlocking { withTimeout(20_000) { while (!check()) delay(50) } }

    @Test
    fun aWrapOpensOnlyForItsReceiverAndOnlyWithItsAuthorsRumor() =
        runBlocking {
            val alice = NostrSignerInternal(KeyPair())
            val bob = NostrSignerInternal(KeyPair())
            // The rumor is a chat message by alice tagging bob; alice seals it for bob, and the
            // seal is gift-wrapped to bob.
            val rumor = SealedRumorEvent.rumor(ChatMessageEvent.build("hello", listOf(bob.pubKey)), alice)
            val wrap = GiftWrapEvent.create(SealedRumorEvent.create(rumor, bob.pubKey, alice), bob.pubKey)
            // The wrap names only its receiver; its key is a one-time one.
            assertEquals(bob.pubKey, wrap.recipientPubKey())
            assertTrue(wrap.pubKey != alice.pubKey)
            // Serializing the wrap and parsing it back checks that it opens from its JSON form, as
            // it would arrive from a relay, not only from the in-memory object.
            val opened = Event.fromJson(wrap.toJson()).let { it as GiftWrapEvent }.unwrapRumor(bob)
            assertTrue(opened is ChatMessageEvent)
            assertEquals("hello", opened.content)
            // An equal id shows the rumor came out of the seal unchanged.
            assertEquals(rumor.id, opened.id)
            assertEquals(setOf(alice.pubKey, bob.pubKey), opened.groupMembers())
            // A third, unrelated key cannot open the wrap, and unwrapRumor gives null rather than
            // throwing.
            assertNull(wrap.unwrapRumor(NostrSignerInternal(KeyPair())))
            // A seal by Mallory whose rumor claims Alice wrote it is refused.
            val mallory = NostrSignerInternal(KeyPair())
            // The seal is signed by mallory but holds alice's rumor; unwrapRumor must return null
            // because the seal's signer and the rumor's author differ.
            val forged = GiftWrapEvent.create(SealedRumorEvent.create(rumor, bob.pubKey, mallory), bob.pubKey)
            assertNull(forged.unwrapRumor(bob))
        }

    @Test
    fun typedCoordinatesGiveTheirCellAndOutOfRangeOnesNone() {
        // These coordinates give cell u09tv at five characters and u09tvw0f at eight, the same
        // cell refined; the spaces around the latitude are trimmed before parsing.
        assertEquals("u09tv", geohashCellOf("48.8566", "2.3522", 5))
        assertEquals("u09tvw0f", geohashCellOf(" 48.8566 ", "2.3522", 8))
        // Latitude 91 lies past 90 and longitude -180.5 past -180, so both give null, as does text
        // that is not a number.
        assertNull(geohashCellOf("91", "2.3522", 5))
        assertNull(geohashCellOf("48.8566", "-180.5", 5))
        assertNull(geohashCellOf("north", "2.3522", 5))
        // A precision of 9 also gives null, even for valid coordinates.
        assertNull(geohashCellOf("48.8566", "2.3522", 9))
    }

    @Test
    fun aMessageFromTheRoomReachesTheOtherUserAsTwoWrapsAndTheReplyComesBack() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        // The relay binds a free port, so the relay set is built from its bound port at run time.
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            val alice = account(client, relays)
            val bob = account(client, relays)
            val nav = AppNavigator(scope)
            runUiTest {
                // The profile's message button opens the room with the draft prefilled.
                setContent { ChatroomScreen(listOf(bob.pubKey), "hello", AccountViewModel(alice), nav) }
                // One send yields two gift wraps, one for bob and one for alice's own copy, so the
                // test waits until the relay holds exactly two.
                onNodeWithTag("chat_send").performClick()
                waitUntil(timeoutMillis = 20_000) { relay.query(listOf(Filter(kinds = listOf(GiftWrapEvent.KIND)))).size == 2 }
            }
            val wraps = relay.query(listOf(Filter(kinds = listOf(GiftWrapEvent.KIND))))
            // The wraps go to different receivers and neither carries the plaintext, so the text
            // is readable only after unwrapping.
            assertEquals(setOf(alice.pubKey, bob.pubKey), wraps.map { (it as GiftWrapEvent).recipientPubKey() }.toSet())
            assertTrue(wraps.none { it.content.contains("hello") })

            // bob's chat rooms only begin receiving after start(); getOrCreate then returns his
            // room with alice.
            bob.chatrooms.start()
            val bobsRoom = bob.chatrooms.getOrCreate(listOf(alice.pubKey))
            waitFor { bobsRoom.notes.values.any { it.event?.content == "hello" } }
            val hello = bobsRoom.notes.values.first()
            // Passing hello's event makes the reply cite it, which the last assertion reads back
            // through replyTo on alice's side.
            runBlocking { bob.chatrooms.sendMessage(bobsRoom, "hi Alice", hello.event) }
            alice.chatrooms.start()
            val alicesRoom = alice.chatrooms.getOrCreate(listOf(bob.pubKey))
            waitFor { alicesRoom.notes.values.any { it.event?.content == "hi Alice" } }
            assertEquals(hello.idHex, (alicesRoom.notes.values.first { it.event?.content == "hi Alice" }.event as ChatMessageEvent).replyTo())
        } finally {
            client.close()
            relay.stop(1000)
            scope.cancel()
        }
    }

    @Test
    fun chipsGroupReactionsByTypeAndASecondTapRemovesTheUsersReaction() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            val alice = account(client, relays)
            // The cast lets the test put events straight into alice's cache with justConsume, with
            // no relay round trip.
            val cache = alice.cache as LocalCache
            val bob = NostrSignerInternal(KeyPair())
            val carol = NostrSignerInternal(KeyPair())
            // bob's message in cell u09tv is signed locally and placed only in alice's cache.
            val message = runBlocking { bob.sign(GeohashChatEvent.build("bonjour", "u09tv")) }
            cache.justConsume(message, null, true)
            val note = cache.getOrCreateNote(message.id)
            // bob reacts with + and carol with 🔥, one reactor per type, so neither chip shows a
            // count.
            listOf(bob to "+", carol to "🔥").forEach { (who, r) -> cache.justConsume(runBlocking { who.sign(ReactionEvent.build(message, r)) }, null, true) }
            val viewModel = AccountViewModel(alice)
            runUiTest {
                setContent { ChatReactionChips(note, viewModel, AppNavigator(scope)) }
                waitForIdle()
                onNodeWithText("🔥").assertExists()
                // One reactor each: no count yet.
                assertTrue(onAllNodesWithText("2").fetchSemanticsNodes().isEmpty())
                // alice's + joins bob's, so the + chip's count becomes 2.
                viewModel.reactToOrDelete(note, "+")
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
                // Alice's like went out publicly, in the cell.
                val likes = relay.query(listOf(Filter(kinds = listOf(ReactionEvent.KIND), authors = listOf(alice.pubKey))))
                // The reaction carries the message's cell as a g tag, so it travels with that
                // geohash.
                assertEquals(listOf("u09tv"), likes.flatMap { e -> e.tags.filter { it[0] == "g" }.map { it[1] } })
                // The toggle deletes it instead of adding a second one.
                viewModel.reactToOrDelete(note, "+")
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
            }
            // After the toggle one + reaction remains on the note.
            assertEquals(1, note.reactions["+"]?.size)
            // The relay still holds alice's one reaction, and she has published exactly one event
            // of kind 5 alongside it.
            assertEquals(1, relay.query(listOf(Filter(kinds = listOf(ReactionEvent.KIND), authors = listOf(alice.pubKey)))).size)
            assertEquals(1, relay.query(listOf(Filter(kinds = listOf(5), authors = listOf(alice.pubKey)))).size)
        } finally {
            client.close()
            relay.stop(1000)
            scope.cancel()
        }
    }

    @Test
    fun teleportFollowsTheCellAndOpensItsChat() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            val alice = account(client, relays)
            val nav = AppNavigator(scope)
            runUiTest {
                setContent { GeohashTeleportScreen(AccountViewModel(alice), nav) }
                // Typing both coordinates shows the five-character cell before anything is
                // committed.
                onNodeWithTag("geohash_latitude").performTextInput("48.8566")
                onNodeWithTag("geohash_longitude").performTextInput("2.3522")
                onNodeWithText("Cell: u09tv").assertExists()
                onNodeWithTag("geohash_commit").performClick()
                waitForIdle()
            }
            // Committing navigates to that cell's chat with openSpotInfo set.
            assertEquals(Route.GeohashChat("u09tv", openSpotInfo = true), nav.current)
            // The follow is published as a contact list that arrives asynchronously, so the test
            // waits before reading it; single() also checks that only one was sent.
            waitFor { relay.query(listOf(Filter(kinds = listOf(ContactListEvent.KIND), authors = listOf(alice.pubKey)))).isNotEmpty() }
            val follows = relay.query(listOf(Filter(kinds = listOf(ContactListEvent.KIND), authors = listOf(alice.pubKey)))).single()
            assertTrue(follows.tags.any { it[0] == "g" && it[1] == "u09tv" })
        } finally {
            client.close()
            relay.stop(1000)
            scope.cancel()
        }
    }

    @Test
    fun theMinichatChipOpensTheThreadWhereAReplyRaisesTheCount() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            val alice = account(client, relays)
            val cache = alice.cache as LocalCache
            val bob = NostrSignerInternal(KeyPair())
            val root = runBlocking { bob.sign(GeohashChatEvent.build("who is around?", "u09tv")) }
            cache.justConsume(root, null, true)
            // This event is built with root as its parent, so the root already has one reply
            // before the UI opens.
            cache.justConsume(runBlocking { bob.sign(GeohashChatEvent.build("me", "u09tv", root)) }, null, true)
            val note = cache.getOrCreateNote(root.id)
            // The chip shows in rooms that host a minichat (a public chat here).
            note.addGatherer(PublicChatChannel("channel"))
            val viewModel = AccountViewModel(alice)
            val nav = AppNavigator(scope)
            runUiTest {
                setContent { ChatReactionChips(note, viewModel, nav) }
                // Tapping the reply-count chip navigates to the thread rather than expanding it in
                // place.
                onNodeWithText("1 reply").performClick()
            }
            assertEquals(Route.ChatMinichat(root.id), nav.current)
            // A second runUiTest hosts the minichat for the same root, reusing the view model and
            // navigator.
            runUiTest {
                setContent { MinichatScreen(root.id, viewModel, nav) }
                onNodeWithText("me").assertExists()
                onNodeWithTag("chat_input").performTextInput("me too")
                onNodeWithTag("chat_send").performClick()
                // The note's replies reaching 2 shows the sent text was stored as a reply to root;
                // the next wait checks it also appears on screen.
                waitUntil(timeoutMillis = 20_000) { note.replies.size == 2 }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("me too").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            client.close()
            relay.stop(1000)
            scope.cancel()
        }
    }

    @Test
    fun aRowDraggedPastTheThresholdSetsTheReplyAndAShortDragDoesNot() {
        var replies = 0
        runUiTest {
            setContent {
                SwipeToReply({ replies++ }, Modifier.testTag("row")) { Box(Modifier.fillMaxWidth().height(48.dp)) }
            }
            // A 20 px drag falls short of the swipe threshold, so the reply callback is not
            // called.
            onNodeWithTag("row").performTouchInput { swipeRight(startX = left + 10f, endX = left + 30f) }
            waitForIdle()
            assertEquals(0, replies)
            // Dragging almost the full row width passes the threshold and calls the callback once.
            onNodeWithTag("row").performTouchInput { swipeRight(startX = left + 10f, endX = right - 10f) }
            waitForIdle()
            assertEquals(1, replies)
        }
    }
}
