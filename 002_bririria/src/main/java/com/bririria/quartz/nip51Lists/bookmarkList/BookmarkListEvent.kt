/*
 * Wraps the user's kind-10003 bookmark list. Readers take note ids and article addresses from the
 * public tags, or from the decrypted content through privateTags. The companion's add, remove and
 * move each make one edit through the shared NIP-51 list helpers, which sign the next version.
 */
package com.bririria.quartz.nip51Lists.bookmarkList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark
import com.bririria.quartz.nip51Lists.moveListItem
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.utils.TimeUtils

/**
 * The user's bookmarks (kind 10003, replaceable, NIP-51): `e` tags for notes, `a` tags for
 * articles; private ones NIP-44-encrypted to the author in the content.
 */
@Immutable
class BookmarkListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun publicPostIds(): List<HexKey> = postIds(tags)

    fun publicArticles(): List<AddressBookmark> = tags.mapNotNull(AddressBookmark::parse)

    /** The private items, or null when [signer] can't read them. */
    suspend fun privateTags(signer: NostrSigner): TagArray? = PrivateTagsInContent.decrypt(this, signer)

    companion object {
        const val KIND = 10003

        // Returns every `e` tag's value in tag order, with duplicates kept. BookmarkItems and
        // BookmarkSetEvent use it too.
        fun postIds(tags: TagArray): List<HexKey> = tags.filter { it.size >= 2 && it[0] == "e" }.map { it[1] }

        fun postTag(id: HexKey): Array<String> = arrayOf("e", id)

        // A null current starts a new list. The tag is matched on its first two elements, so it
        // must have at least two.
        suspend fun add(
            current: BookmarkListEvent?,
            tag: Array<String>,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BookmarkListEvent = addListItem(current, KIND, tag, isPrivate, signer, createdAt)

        // Only the named side is edited, so the same item stored on the other side stays.
        suspend fun remove(
            current: BookmarkListEvent,
            tag: Array<String>,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BookmarkListEvent = removeListItem(current, tag, isPrivate, signer, createdAt)

        // Removes the item from both sides and then adds it to the chosen one. It throws if the
        // private items can't be read.
        suspend fun move(
            current: BookmarkListEvent,
            tag: Array<String>,
            toPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BookmarkListEvent = moveListItem(current, tag, toPrivate, signer, createdAt)
    }
}
