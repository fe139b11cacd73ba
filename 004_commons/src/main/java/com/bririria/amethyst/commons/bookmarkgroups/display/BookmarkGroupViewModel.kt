/*
 * Reads and edits the account's bookmark sets through the addressable notes the cache keeps for
 * them. The items flow parses the set again on every metadata change, using the signer for the
 * private items. Every edit goes through change: it takes the set's current event, builds the next
 * version from it and sends it. Edits name their set by identifier, so they can target a set other
 * than the one shown.
 */
package com.bririria.amethyst.commons.bookmarkgroups.display

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkItems
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark
import com.bririria.quartz.nip51Lists.bookmarkSet.BookmarkSetEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * One bookmark set (kind 30003) of the [account], named by its `d` tag [bookmarkGroupIdentifier]:
 * its posts and articles, and the changes that move them between its public and private items or
 * remove them. Each change is signed and sent to the account's relays.
 */
class BookmarkGroupViewModel(
    val account: Account,
    val bookmarkGroupIdentifier: String,
) {
    /**
     * The cache hands back a note even before any event for the address has arrived; its event is
     * then null.
     */
    fun groupNote(group: String = bookmarkGroupIdentifier): AddressableNote =
        account.cache.getOrCreateAddressableNote(Address(BookmarkSetEvent.KIND, account.pubKey, group))

    /** The set's items, read again each time the set changes. */
    val items: Flow<BookmarkItems> = groupNote().flow().metadata.stateFlow.map { BookmarkItems.of(it.note.event as? BookmarkSetEvent, account.signer) }

    /**
     * Falls back to the identifier when the set has no event, or when the event has no title or
     * name.
     */
    fun title(): String = (groupNote().event as? BookmarkSetEvent)?.titleOrName() ?: bookmarkGroupIdentifier

    /** Moves the post out of the private items when [isPrivate] (where it is now), else into them. */
    suspend fun movePostBookmark(
        group: String,
        postId: String,
        isPrivate: Boolean,
    ) = change(group) { BookmarkSetEvent.move(it, BookmarkListEvent.postTag(postId), !isPrivate, account.signer) }

    /**
     * Moves an article, named by its address, into or out of the private items in the same way as
     * movePostBookmark.
     */
    suspend fun moveArticleBookmark(
        group: String,
        articleAddress: Address,
        isPrivate: Boolean,
    ) = change(group) { BookmarkSetEvent.move(it, AddressBookmark(articleAddress).toTagArray(), !isPrivate, account.signer) }

    /**
     * Drops the post from the private items when isPrivate, else from the public ones.
     */
    suspend fun removePostBookmark(
        group: String,
        postId: String,
        isPrivate: Boolean,
    ) = change(group) { BookmarkSetEvent.remove(it, BookmarkListEvent.postTag(postId), isPrivate, account.signer) }

    suspend fun removeArticleBookmark(
        group: String,
        articleAddress: Address,
        isPrivate: Boolean,
    ) = change(group) { BookmarkSetEvent.remove(it, AddressBookmark(articleAddress).toTagArray(), isPrivate, account.signer) }

    private suspend fun change(
        group: String,
        next: suspend (BookmarkSetEvent) -> BookmarkSetEvent,
    ) {
        // When no set event is loaded, nothing is built or sent and the call returns quietly.
        val current = groupNote(group).event as? BookmarkSetEvent ?: return
        // The next version is always built from the event the cache holds now, then signed and
        // sent through the account.
        account.sendMyPublicAndPrivateOutbox(next(current))
    }
}
