/*
 * Models a kind-30004 article curation set and builds its new versions. Readers take the title and
 * the public article addresses from the tags. Edits go through signListChange, which handles the
 * encrypted private items and the next created_at.
 */
package com.bririria.quartz.nip51Lists.articleCurationSet

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.tags.dTag.DTag
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark
import com.bririria.quartz.nip51Lists.listTitle
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.nip51Lists.signListChange
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils
import java.util.UUID

/** A curated set of articles (kind 30004, NIP-51): `d`, `title`, `a` articles and `e` notes, private ones in the content. */
@Immutable
class ArticleCurationSetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * This is the first title tag's value, which may be empty; it is null only when there is no
     * title tag.
     */
    fun title(): String? = listTitle()

    /** The `kind:pubkey:d` values of the public articles. */
    fun publicItemAddressIds(): Set<String> = tags.mapNotNull(AddressBookmark::parse).mapTo(LinkedHashSet()) { it.address.toValue() }

    /**
     * create passes no current list, so the d and title tags start the new list and every item is
     * public. Items are appended without the duplicate check that add uses.
     */
    companion object {
        const val KIND = 30004

        /**
         * Nothing is added if an `a` tag with the same address already exists, whatever its relay
         * hint.
         */
        suspend fun add(
            current: ArticleCurationSetEvent,
            entry: AddressBookmark,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): ArticleCurationSetEvent = addListItem(current, KIND, entry.toTagArray(), isPrivate, signer, createdAt)

        /**
         * Matches on the address alone. It throws IllegalStateException when the content is
         * non-blank and the signer can't read it.
         */
        suspend fun remove(
            current: ArticleCurationSetEvent,
            entry: AddressBookmark,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): ArticleCurationSetEvent = removeListItem(current, entry.toTagArray(), isPrivate, signer, createdAt)

        /** A new public set titled [title] holding [items], signed by [signer]. */
        suspend fun create(
            title: String,
            items: List<AddressBookmark>,
            signer: NostrSigner,
            dTag: String = UUID.randomUUID().toString(),
            createdAt: Long = TimeUtils.now(),
        ): ArticleCurationSetEvent =
            signListChange(null, KIND, signer, createdAt, arrayOf(DTag.assemble(dTag), TitleTag.assemble(title))) { public, _ ->
                items.forEach { public.add(it.toTagArray()) }
            }
    }
}
