/*
 * Collects a bookmark list's items into public and private notes and articles, decrypting the
 * private side through PrivateTagsInContent with the caller's signer.
 */
package com.bririria.quartz.nip51Lists.bookmarkList

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark

/** The posts and articles of a bookmark list or set (kinds 10003, 30003), public and private. */
data class BookmarkItems(
    val publicPosts: List<HexKey> = emptyList(),
    val privatePosts: List<HexKey> = emptyList(),
    val publicArticles: List<Address> = emptyList(),
    val privateArticles: List<Address> = emptyList(),
) {
    companion object {
        /**
         * Only `a` tags whose address parses are kept, and relay hints are dropped.
         */
        private fun articles(tags: TagArray) = tags.mapNotNull(AddressBookmark::parse).map { it.address }

        /** The items of [list]; private ones only where [signer] can read them. */
        suspend fun of(
            list: Event?,
            signer: NostrSigner,
        ): BookmarkItems {
            if (list == null) return BookmarkItems()
            // Items that can't be read become empty here, unlike in signListChange, so the result
            // can't tell unreadable private items from none.
            val private = PrivateTagsInContent.decrypt(list, signer) ?: emptyArray()
            return BookmarkItems(BookmarkListEvent.postIds(list.tags), BookmarkListEvent.postIds(private), articles(list.tags), articles(private))
        }
    }
}
