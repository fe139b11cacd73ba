/*
 * Wraps a kind-30000 named set of people whose members are `p` tags, public ones in the tags and
 * private ones in the encrypted content. addUser and removeUser edit an existing set through the
 * shared list helpers and return a signed event. build returns an unsigned template for a new set
 * and puts every member on one side.
 */
package com.bririria.quartz.nip51Lists.followSet

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.listTitleOrName
import com.bririria.quartz.nip51Lists.muteList.tags.UserTag
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils
import java.util.UUID

/** A named set of people (kind 30000, NIP-51): `d`, `title`, `p` members, private ones in the content. */
@Immutable
class FollowSetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun titleOrName(): String = listTitleOrName()

    fun publicMembers(): List<UserTag> = tags.mapNotNull(UserTag::parse)

    /**
     * Null when the content can't be read. Entries that aren't valid `p` tags are dropped.
     */
    suspend fun privateMembers(signer: NostrSigner): List<UserTag>? = PrivateTagsInContent.decrypt(this, signer)?.mapNotNull(UserTag::parse)

    companion object {
        const val KIND = 30000

        // A key already on that side is not added again, even with a different relay hint.
        suspend fun addUser(
            current: FollowSetEvent,
            pubKeyHex: HexKey,
            relayHint: NormalizedRelayUrl?,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): FollowSetEvent = addListItem(current, KIND, UserTag(pubKeyHex, relayHint).toTagArray(), isPrivate, signer, createdAt)

        // Matches on the key alone, so the stored relay hint and petname don't matter.
        suspend fun removeUser(
            current: FollowSetEvent,
            pubKeyHex: HexKey,
            isPrivate: Boolean,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): FollowSetEvent = removeListItem(current, UserTag(pubKeyHex).toTagArray(), isPrivate, signer, createdAt)

        /** A new set titled [title] holding [members], in the content when [isPrivate]. */
        suspend fun build(
            title: String,
            members: List<UserTag>,
            isPrivate: Boolean = false,
            signer: NostrSigner,
            dTag: String = UUID.randomUUID().toString(),
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<FollowSetEvent> {
            // Private members are encrypted to the signer's own key. An empty member list gives
            // empty content even when isPrivate is true.
            val content = if (isPrivate) PrivateTagsInContent.encrypt(members.map { it.toTagArray() }, signer) else ""
            return eventTemplate(KIND, content, createdAt) {
                dTag(dTag)
                add(TitleTag.assemble(title))
                // Members are written to the tags only when public, so each member ends up on
                // exactly one side.
                if (!isPrivate) members.forEach { add(it.toTagArray()) }
            }
        }
    }
}
