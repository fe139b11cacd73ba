/*
 * Wraps a kind-30015 interest set and reads its hashtags from the public `t` tags or, with a
 * signer, from the decrypted content.
 */
package com.bririria.quartz.nip51Lists.interestSet

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip51Lists.listTitleOrName

/** A named set of interests (kind 30015, NIP-51): `d`, `title`, `t` hashtags, private ones in the content. */
@Immutable
class InterestSetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun titleOrName(): String = listTitleOrName()

    fun publicHashtags(): List<String> = hashtags(tags)

    /**
     * Null when the signer can't read the content, and an empty list when the content is blank.
     */
    suspend fun privateHashtags(signer: NostrSigner): List<String>? = PrivateTagsInContent.decrypt(this, signer)?.let(::hashtags)

    companion object {
        const val KIND = 30015

        // Values are kept as written, duplicates included; only hashtagTag normalizes.
        fun hashtags(tags: TagArray): List<String> = tags.filter { it.size >= 2 && it[0] == "t" }.map { it[1] }

        // Strips one leading # and lowercases, so "#Nostr" becomes ["t", "nostr"].
        fun hashtagTag(hashtag: String): Array<String> = arrayOf("t", hashtag.removePrefix("#").lowercase())
    }
}
