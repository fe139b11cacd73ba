/*
 * Wraps a kind-30003 named bookmark set, read like BookmarkListEvent and edited through the same
 * shared list helpers. The companion has only remove and move, and both keep current's kind and
 * build on its tags and private items.
 */
package com.bririria.quartz.nip51Lists.bookmarkSet

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark
import com.bririria.quartz.nip51Lists.listTitleOrName
import com.bririria.quartz.nip51Lists.moveListItem
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.utils.TimeUtils

/** A named group of bookmarks (kind 30003, NIP-51): `d`, `title`, `e` notes and `a` articles, private ones in the content. */
@Immutable
class BookmarkSetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Returns the title if it isn't blank, otherwise the `d` value.
     */
    fun titleOrName(): String = listTitleOrName()

    fun publicPostIds(): List<HexKey> = BookmarkListEvent.postIds(tags)

    fun publicArticles(): List<AddressBookmark> = tags.mapNotNull(AddressBookmark::parse)

    /**
     * Empty for blank content. Null when the signer isn't the author or the decrypted text isn't a
     * tag array.
     */
    suspend fun privateTags(signer: NostrSigner): TagArray? = PrivateTagsInContent.decrypt(this, signer)

    companion object {
        const val KIND = 30003

        // Only the side given by isPrivate is searched, and every tag there with the same name and
        // first value is removed.
        suspend fun remove(
            current: BookmarkSetEvent,
            tag: Array<String>,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BookmarkSetEvent = removeListItem(current, tag, isPrivate, signer, createdAt)

        // An item that is on neither side is still added to the target side.
        suspend fun move(
            current: BookmarkSetEvent,
            tag: Array<String>,
            toPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BookmarkSetEvent = moveListItem(current, tag, toPrivate, signer, createdAt)
    }
}
