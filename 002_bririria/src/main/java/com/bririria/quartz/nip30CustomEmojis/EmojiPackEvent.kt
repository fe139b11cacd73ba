/*
 * Models NIP-30 emoji tags and the kind 30030 pack that holds them. EmojiUrlTag turns one tag
 * array into a shortcode and URL pair and back. EmojiPackEvent reads all such tags from a pack,
 * and build starts a new pack with only a d tag and a title.
 */
package com.bririria.quartz.nip30CustomEmojis

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.listTitleOrName
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils
import java.util.UUID

/** A custom emoji: `["emoji", shortcode, image url]` (NIP-30). */
data class EmojiUrlTag(
    val code: String,
    val url: String,
) {
    /**
     * This is the inverse of parse: parse(toTagArray()) returns an equal value whenever code is
     * not blank.
     */
    fun toTagArray(): Array<String> = arrayOf(TAG_NAME, code, url)

    companion object {
        const val TAG_NAME = "emoji"

        // Needs at least three entries and a non-blank shortcode; any other tag gives null. The
        // URL is taken as is, and extra entries are ignored.
        fun parse(tag: Array<String>): EmojiUrlTag? = if (tag.size >= 3 && tag[0] == TAG_NAME && tag[1].isNotBlank()) EmojiUrlTag(tag[1], tag[2]) else null
    }
}

/** An emoji pack (kind 30030, NIP-51/NIP-30): `d`, `title`, and its `emoji` tags. */
@Immutable
class EmojiPackEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun titleOrName(): String = listTitleOrName()

    /**
     * Non-emoji and malformed tags drop out; order and duplicates are kept.
     */
    fun emojis(): List<EmojiUrlTag> = tags.mapNotNull(EmojiUrlTag::parse)

    companion object {
        const val KIND = 30030

        /** A new, empty pack titled [title]. */
        fun build(
            title: String,
            dTag: String = UUID.randomUUID().toString(),
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<EmojiPackEvent> =
            eventTemplate(KIND, "", createdAt) {
                // By default each call gets a fresh random UUID, which makes each build a separate
                // pack address. Passing a pack's existing d tag instead replaces that pack.
                dTag(dTag)
                add(TitleTag.assemble(title))
            }
    }
}
