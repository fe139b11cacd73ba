/*
 * Runs the desktop app end to end against a LocalRelay on a free local port, with one relay and
 * one random user key per test. Each test publishes its seed events first, then logs in, opens a
 * rail screen, clicks through it, and polls the relay until the event the click should produce
 * shows up. Setup owns the relay, the client and the app modules, and it carries the helpers.
 * withSetup builds Setup and closes it in a finally, so a failing test still shuts the relay down.
 * Relay checks read the newest event of a kind, because each change publishes a new signed copy of
 * the list.
 */
package com.bririria.amethyst.desktop.ui.lists

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import com.bririria.quartz.nip30CustomEmojis.EmojiPackEvent
import com.bririria.quartz.nip30CustomEmojis.EmojiPackSelectionEvent
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.bookmarkSet.BookmarkSetEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.interestSet.InterestSetEvent
import com.bririria.quartz.nip51Lists.starterPack.StarterPackEvent
import com.bririria.quartz.nip19Bech32.entities.NPub
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The lists jobs from the program's start: a logged-in user opens a rail screen and changes their lists on the relay stand-in. */
@OptIn(ExperimentalTestApi::class)
class ListsJobsTest {
    /**
     * Holds one test's wiring. Everything in it points at the given relay, and `me` is the signer
     * used for publishing seed events and for login.
     */
    private class Setup(
        val relay: LocalRelay,
        val me: NostrSignerInternal,
    ) {
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        /**
         * A fresh temporary folder for each setup keeps whatever the modules store apart from
         * other tests.
         */
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("lists").toFile())

        /**
         * Signs the template, then blocks until publishAndConfirm reports that the relays accepted
         * it, and fails the test otherwise. This puts each seed event on the relay before any
         * screen asks for it. An event without its own createdAt gets 1_700_000_000, so events
         * that must sort in a set order need distinct values, as the first test's notes show.
         */
        fun publish(
            kind: Int,
            content: String,
            vararg tags: Array<String>,
            signer: NostrSignerInternal = me,
            createdAt: Long = 1_700_000_000L,
        ): Event = runBlocking { signer.sign<Event>(EventTemplate(createdAt, kind, arrayOf(*tags), content)).also { assertTrue(client.publishAndConfirm(it, relays)) } }

        /**
         * Picks the user's newest event of one kind by createdAt. maxBy throws on an empty result,
         * so call this only after that kind has been published.
         */
        fun latest(kind: Int): Event = relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(kind)))).maxBy { it.createdAt }

        /**
         * Logs in with the user's private key as an nsec, and the login finishes before the shell
         * is composed. The wait of up to 30 s covers the shell's loading. performScrollTo brings a
         * rail entry that is off screen into view before the click.
         */
        fun ComposeUiTest.openRailScreen(name: String) {
            val sessionManager = modules.sessionManager
            runBlocking { sessionManager.login(NSec.create(me.keyPair.privKey!!.toHexKey())) }
            setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, DesktopAppServices(modules), client, relays) } }
            // assertExists throws while the node is missing, and runCatching turns that into the
            // false that waitUntil needs to keep polling.
            waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithContentDescription(name).assertExists() }.isSuccess }
            onNodeWithContentDescription(name).performScrollTo().performClick()
        }

        /**
         * Substring matching lets a test wait on part of a label, such as a count followed by more
         * text.
         */
        fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

        /**
         * Polls a relay condition rather than the screen, because the publish that a click
         * triggers reaches the relay some time after the click.
         */
        fun ComposeUiTest.waitForRelay(check: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { check() }

        /**
         * Closes the client and the modules before stopping the relay, and gives the relay up to
         * 1000 ms to stop.
         */
        fun close() {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    /**
     * The relay is started and awaited before Setup connects a client to it.
     */
    private fun withSetup(block: Setup.() -> Unit) {
        val setup = Setup(LocalRelay(host = "localhost", log = {}).startAndWait(), NostrSignerInternal(KeyPair()))
        try {
            setup.block()
        } finally {
            setup.close()
        }
    }

    @Test
    fun aBookmarkMovesToPrivateAnotherIsRemovedAndASetLosesAPost() =
        withSetup {
            // Newer than the second, so the screen (newest first) lists it first.
            val first = publish(1, "first bookmarked note", createdAt = 1_700_000_001L)
            // Uses the default createdAt, one second older than `first`, so it is listed second.
            val second = publish(1, "second bookmarked note")
            val inSet = publish(1, "a note in the reading set")
            // Both notes start as public bookmarks, held as e tags in the list.
            publish(BookmarkListEvent.KIND, "", arrayOf("e", first.id), arrayOf("e", second.id))
            // A bookmark set under d tag "reading". Its title is the text the test clicks on
            // later.
            publish(BookmarkSetEvent.KIND, "", arrayOf("d", "reading"), arrayOf("title", "Reading"), arrayOf("e", inSet.id))
            runUiTest {
                openRailScreen("Bookmarks")
                waitForText("first bookmarked note")
                waitForText("second bookmarked note")
                // Index 0 is the newer note, `first`. Making it private moves its e tag out of the
                // public tags and into the encrypted content.
                onAllNodesWithTag("bookmark_button")[0].performClick()
                onNodeWithText("Make private").performClick()
                waitForRelay { BookmarkListEvent.postIds(latest(BookmarkListEvent.KIND).tags) == listOf(second.id) }
                // The content is decrypted with the user's signer. The !! fails the test if the
                // content does not decrypt.
                val private = runBlocking { PrivateTagsInContent.decrypt(latest(BookmarkListEvent.KIND), me) }!!
                assertEquals(listOf(first.id), BookmarkListEvent.postIds(private))
                waitForText("Private bookmarks (1)")

                // Index 1 belongs to `second` here. The check below expects the public tags to be
                // empty while the private part still holds `first`.
                onAllNodesWithTag("bookmark_button")[1].performClick()
                onNodeWithText("Remove bookmark").performClick()
                waitForRelay { BookmarkListEvent.postIds(latest(BookmarkListEvent.KIND).tags).isEmpty() }
                assertEquals(listOf(first.id), BookmarkListEvent.postIds(runBlocking { PrivateTagsInContent.decrypt(latest(BookmarkListEvent.KIND), me) }!!))

                // Opens the set by its title and removes its one note. The set's e tags are read
                // with the same postIds helper as the list.
                onNodeWithText("Reading").performClick()
                waitForText("a note in the reading set")
                onNodeWithText("Remove").performClick()
                waitForRelay { BookmarkListEvent.postIds(latest(BookmarkSetEvent.KIND).tags).isEmpty() }
            }
        }

    @Test
    fun aUserJoinsAFollowSetAHashtagIsAddedAndAPackMemberIsFollowed() =
        withSetup {
            // A key that never publishes anything. It is added to the set by its npub alone.
            val newcomer = KeyPair().pubKey.toHexKey()
            val packAuthor = NostrSignerInternal(KeyPair())
            val member = NostrSignerInternal(KeyPair())
            // Profile metadata for the pack member, which gives the pack screen the name "pack
            // member" that the test waits on.
            publish(0, "{\"name\":\"pack member\"}", signer = member)
            // An empty follow set, hence "0 members, 0 followed" below.
            publish(FollowSetEvent.KIND, "", arrayOf("d", "friends"), arrayOf("title", "Friends"))
            // Two interest sets. Only "tech" should change, and the d-tag filter in the relay
            // check below picks out that set alone.
            publish(InterestSetEvent.KIND, "", arrayOf("d", "tech"), arrayOf("title", "Tech"), arrayOf("t", "kotlin"))
            publish(InterestSetEvent.KIND, "", arrayOf("d", "food"), arrayOf("title", "Food"), arrayOf("t", "pizza"))
            // Signed by packAuthor rather than the user. Following its member must still write to
            // the user's own contact list.
            publish(StarterPackEvent.KIND, "", arrayOf("d", "p1"), arrayOf("title", "Nostr devs"), arrayOf("p", member.pubKey), signer = packAuthor)
            runUiTest {
                openRailScreen("Lists")
                waitForText("Friends")
                onNodeWithText("0 members, 0 followed").assertExists()
                // The newcomer goes into the field as an npub. The Friends toggle then stores it
                // as a p tag holding the hex key.
                onNodeWithTag("list_user_field").performTextInput(NPub.create(newcomer))
                onNodeWithTag("in_list_Friends").performClick()
                waitForRelay { latest(FollowSetEvent.KIND).tags.any { it[0] == "p" && it[1] == newcomer } }
                // "member" is singular for a count of one, and the trailing " · " is matched as a
                // substring.
                waitForText("1 member, 0 followed · ")
                // On the set's own screen, the add-a-user field's ✕ empties it.
                onAllNodesWithText("Friends", substring = true)[0].performClick()
                onNodeWithTag("add_user_field").performTextInput("npub1abc")
                onNodeWithContentDescription("Clear").performClick()
                onNodeWithText("npub1abc", substring = true).assertDoesNotExist()
                onAllNodesWithContentDescription("Back")[1].performClick()

                onNodeWithText("Tech", substring = true).performClick()
                waitForText("#kotlin")
                // Typed as "Rust", but the relay check looks for "rust", so the hashtag is stored
                // in lower case. single() also asserts that the relay holds exactly one tech set.
                onNodeWithTag("hashtag_field").performTextInput("Rust")
                onAllNodesWithContentDescription("Add hashtag")[0].performClick()
                waitForRelay { relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(InterestSetEvent.KIND), tags = mapOf("d" to listOf("tech"))))).single().tags.any { it[0] == "t" && it[1] == "rust" } }
                onNodeWithText("‹ Lists").performClick()

                waitForText("Nostr devs")
                onAllNodesWithText("Nostr devs", substring = true)[0].performClick()
                waitForText("pack member")
                onNodeWithText("Follow").performClick()
                // Following writes a kind 3 contact list for the user. None was among the seed
                // events.
                waitForRelay { relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(3)))).any { it.tags.any { t -> t[0] == "p" && t[1] == member.pubKey } } }
            }
        }

    @Test
    fun aDraftIsPublishedAnotherDeletedAndAReplyDraftOpensInItsThread() =
        withSetup {
            // The note that the local reply draft points at through its e tag.
            val parent = publish(1, "the parent note")
            // Wraps a kind 1 template in a draft with the given d tag, signed by the user. The
            // inner note and the wrap share one timestamp.
            fun wrap(
                dTag: String,
                content: String,
                createdAt: Long,
            ) = runBlocking { me.sign(DraftWrapEvent.build(dTag, EventTemplate<Event>(createdAt, 1, emptyArray(), content), me, createdAt)) }
            // draft-a is newer than draft-b (300 against 200), and the local draft (updated_at
            // 1700000100) is the oldest. The index-0 clicks below rely on this order as each draft
            // leaves the screen.
            for (draft in listOf(wrap("draft-a", "publish me", 1_700_000_300L), wrap("draft-b", "delete me", 1_700_000_200L))) {
                assertTrue(runBlocking { client.publishAndConfirm(draft, relays) })
            }
            // Signed by the user, but encrypted to someone else: it can't be read, and is skipped.
            val elsewhere = Nip44v2.encrypt("{\"kind\":1,\"tags\":[],\"content\":\"secret elsewhere\"}", Nip44v2.conversationKey(me.keyPair.privKey!!, KeyPair().pubKey))
            // Has its own d tag and a k tag of 1, like a readable draft, but its content is
            // encrypted to another key.
            publish(DraftWrapEvent.KIND, elsewhere, arrayOf("d", "draft-c"), arrayOf("k", "1"))
            // A draft kept only on disk, in the file named for the user's npub. Its e tag marks it
            // as a reply to `parent`.
            modules.filesDir.resolve("note_drafts_${NPub.create(me.pubKey)}.json").writeText(
                """[{"d":"draft-local","kind":1,"tags":[["e","${parent.id}","","reply"]],"content":"local reply draft","updated_at":1700000100}]""",
            )
            runUiTest {
                openRailScreen("Drafts")
                waitForText("publish me")
                waitForText("delete me")
                waitForText("local reply draft")
                onNodeWithText("secret elsewhere").assertDoesNotExist()

                onAllNodesWithText("Publish now")[0].performClick()
                waitForRelay { relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(1)))).any { it.content == "publish me" } }
                // Publishing empties the wrap under d tag draft-a. single() asserts that the relay
                // holds just one event for that d tag.
                waitForRelay { relay.query(listOf(Filter(kinds = listOf(DraftWrapEvent.KIND), tags = mapOf("d" to listOf("draft-a"))))).single().content.isEmpty() }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("publish me").fetchSemanticsNodes().isEmpty() }

                onAllNodesWithText("Delete")[0].performClick()
                // Deleting empties draft-b's wrap in the same way.
                waitForRelay { relay.query(listOf(Filter(kinds = listOf(DraftWrapEvent.KIND), tags = mapOf("d" to listOf("draft-b"))))).single().content.isEmpty() }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("delete me").fetchSemanticsNodes().isEmpty() }

                // The local reply draft opens in its parent's thread, so both texts appear.
                onAllNodesWithText("Open")[0].performClick()
                waitForText("the parent note")
                waitForText("local reply draft")
            }
        }

    @Test
    fun aNewEmojiPackIsMadeAndPutInTheEmojiList() =
        withSetup {
            runUiTest {
                openRailScreen("Lists")
                waitForText("My emoji packs")
                onNodeWithText("My emoji packs").performClick()
                // useUnmergedTree finds the text even where it is merged into a larger node.
                onNodeWithText("New emoji pack", useUnmergedTree = true).performClick()
                onNodeWithTag("emoji_pack_title").performTextInput("Cats")
                onNodeWithText("Create").performClick()
                waitForRelay { relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(EmojiPackEvent.KIND)))).any { it.tags.any { t -> t[0] == "title" && t[1] == "Cats" } } }
                // The relay returns a typed event here, so the cast gives access to the pack's
                // address.
                val pack = latest(EmojiPackEvent.KIND) as EmojiPackEvent
                // Creating the pack also adds its address as an a tag in the user's emoji
                // selection list.
                waitForRelay { relay.query(listOf(Filter(authors = listOf(me.pubKey), kinds = listOf(EmojiPackSelectionEvent.KIND)))).any { it.tags.any { t -> t[0] == "a" && t[1] == pack.address().toValue() } } }
                // A new pack starts with no emojis.
                waitForText("Cats · 0 emojis")
            }
        }
}
