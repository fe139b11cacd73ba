/*
 * Reads the user's kind 10030 emoji list: the packs they reference and loose emoji tags, both
 * parsed anew on every call.
 */
package com.bririria.quartz.nip30CustomEmojis

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.tags.aTag.ATag

/** The user's emoji list (kind 10030, NIP-51): the emoji packs they use (`a` tags) and single `emoji` tags. */
@Immutable
class EmojiPackSelectionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Tags that ATag::parse cannot read drop out, and addresses of any kind other than 30030 are
     * skipped.
     */
    fun emojiPacks(): List<Address> = tags.mapNotNull(ATag::parse).map { it.address }.filter { it.kind == EmojiPackEvent.KIND }

    fun emojis(): List<EmojiUrlTag> = tags.mapNotNull(EmojiUrlTag::parse)

    companion object {
        const val KIND = 10030
    }
}
