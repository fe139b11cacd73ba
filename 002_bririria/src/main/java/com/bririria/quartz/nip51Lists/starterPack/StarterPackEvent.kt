/*
 * Wraps a kind-39089 follow pack whose members are all public `p` tags. addUser and removeUser go
 * through the shared list helpers with isPrivate false. Those helpers still decrypt a non-blank
 * content first, so if the signer can't read it, editing throws instead of signing.
 */
package com.bririria.quartz.nip51Lists.starterPack

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.listTitle
import com.bririria.quartz.nip51Lists.listTitleOrName
import com.bririria.quartz.nip51Lists.muteList.tags.UserTag
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.utils.TimeUtils

/** A follow pack (starter pack, kind 39089, NIP-51): `d`, `title`, `image`, `description`, `p` members, all public. */
@Immutable
class StarterPackEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title(): String? = listTitle()

    fun titleOrName(): String = listTitleOrName()

    fun followIdSet(): Set<HexKey> = tags.taggedUserIds().toSet()

    companion object {
        const val KIND = 39089

        // A key already in the pack is not added again, and the hint applies only to new entries.
        suspend fun addUser(
            current: StarterPackEvent,
            pubKeyHex: HexKey,
            relayHint: NormalizedRelayUrl?,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): StarterPackEvent = addListItem(current, KIND, UserTag(pubKeyHex, relayHint).toTagArray(), false, signer, createdAt)

        // Removes every `p` tag with this key, whatever its relay hint or petname.
        suspend fun removeUser(
            current: StarterPackEvent,
            pubKeyHex: HexKey,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): StarterPackEvent = removeListItem(current, UserTag(pubKeyHex).toTagArray(), false, signer, createdAt)
    }
}
