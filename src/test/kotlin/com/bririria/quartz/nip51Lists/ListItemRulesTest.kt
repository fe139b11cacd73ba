/*
 * Checks NIP-51 lists whose private items are kept as encrypted content. Bookmarks are added and
 * moved between public tags and the private part, and a list whose private part the signer cannot
 * decrypt is not changed. NIP-37 draft wraps open only for their author. Each list change takes
 * the previous event and returns a new signed one, keeping the items it was not asked to change.
 */
package com.bririria.quartz.nip51Lists

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip37Drafts.DraftEventCache
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkItems
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ListItemRulesTest {
    private val me = NostrSignerInternal(KeyPair())

    @Test
    fun privateItemsAreEncryptedToTheAuthorAndKeptAcrossPublicChanges() =
        runBlocking {
            // The last argument is the created_at to use, and true puts the item in the private
            // part.
            val first = BookmarkListEvent.add(null, BookmarkListEvent.postTag("a".repeat(64)), true, me, 1_700_000_000L)
            assertTrue(first.tags.isEmpty())
            // The id must not appear in the content as plain text, showing the private part is
            // encrypted.
            assertTrue(first.content.isNotEmpty() && "a".repeat(64) !in first.content)
            // A public change in the same second: the private item stays, and the new version is a second later.
            val second = BookmarkListEvent.add(first, BookmarkListEvent.postTag("b".repeat(64)), false, me, 1_700_000_000L)
            // The new version would share created_at with the first, so it is pushed one second
            // later, which lets it replace the older one.
            assertEquals(1_700_000_001L, second.createdAt)
            assertEquals(BookmarkItems(publicPosts = listOf("b".repeat(64)), privatePosts = listOf("a".repeat(64))), BookmarkItems.of(second, me))
            // Moving the private item to the public side appends it after the existing public post
            // and leaves no private items.
            val moved = BookmarkListEvent.move(second, BookmarkListEvent.postTag("a".repeat(64)), false, me)
            assertEquals(BookmarkItems(publicPosts = listOf("b".repeat(64), "a".repeat(64))), BookmarkItems.of(moved, me))
            // With no private items left, content is empty rather than an encrypted empty list.
            assertEquals("", moved.content)
        }

    @Test
    fun aListWhosePrivateItemsCantBeReadIsNotChanged() =
        runBlocking {
            val someoneElse = NostrSignerInternal(KeyPair())
            // The follow set is signed by me and given one private user encrypted to me.
            val theirs = FollowSetEvent.addUser(me.sign(FollowSetEvent.build("Friends", emptyList(), signer = me)), "c".repeat(64), null, true, me)
            assertNull(PrivateTagsInContent.decrypt(theirs, someoneElse))
            // Removing a private user needs the private part; someoneElse cannot read it, so
            // removeUser throws instead of writing a list that would lose the hidden items.
            assertFailsWith<IllegalStateException> { FollowSetEvent.removeUser(theirs, "c".repeat(64), true, someoneElse) }
            // assertFailsWith returns the exception, so this Unit gives the test body the Unit
            // return type JUnit expects.
            Unit
        }

    @Test
    fun aDraftReadsBackForItsAuthorOnlyAndABlankWrapIsADeletion() =
        runBlocking {
            // The inner tag keeps an empty relay slot before "reply", so the check at index 3
            // shows tag positions survive the wrap.
            val wrap = me.sign(DraftWrapEvent.build("d1", EventTemplate<Event>(1L, 1, arrayOf(arrayOf("e", "f".repeat(64), "", "reply")), "hello"), me))
            val draft = DraftEventCache(me).cachedDraft(wrap)!!
            assertEquals("hello", draft.content)
            assertEquals("reply", draft.tags.single()[3])
            // Another key cannot decrypt the wrap, and cachedDraft throws.
            assertFailsWith<IllegalStateException> { DraftEventCache(NostrSignerInternal(KeyPair())).cachedDraft(wrap) }
            // A deletion wrap for the same d value reads back as null.
            assertNull(DraftEventCache(me).cachedDraft(me.sign(DraftWrapEvent.deletion("d1", 1))))
        }
}
