/*
 * Models the kind 3 follow list and builds its next version. The read side takes followed keys
 * from well-formed p tags only. The write side returns unsigned EventTemplates for the caller to
 * pass to a NostrSigner. followUser and unfollowUser start from the previous list, so the tags
 * they don't touch carry over.
 */
package com.bririria.quartz.nip02FollowList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import com.bririria.quartz.utils.TimeUtils

/** The user's follow list (kind 3, replaceable): one `p` tag per followed user (NIP-02). */
@Immutable
class ContactListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The followed users' keys, well-formed ones only. */
    fun verifiedFollowKeySet(): Set<HexKey> = tags.taggedUserIds().toSet()

    /**
     * Builds the whole key set on every call, so checking many keys is cheaper against one saved
     * verifiedFollowKeySet.
     */
    fun isFollowing(pubKey: HexKey): Boolean = pubKey in verifiedFollowKeySet()

    companion object {
        const val KIND = 3

        /** A first follow list holding [follows]. */
        fun createFromScratch(
            follows: List<PTag>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ContactListEvent> =
            eventTemplate(KIND, "", createdAt) {
                // Each follow goes through addUniqueValueIfNew, the same call followUser uses, and
                // the tag holds the relay hint when the PTag has one.
                follows.forEach { addUniqueValueIfNew(it.toTagArray()) }
            }

        /** [earlier] with [pubKey] added; the rest of its tags and content stay. */
        fun followUser(
            earlier: ContactListEvent,
            pubKey: HexKey,
            relayHint: NormalizedRelayUrl? = null,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ContactListEvent> = earlier.update(createdAt) { addUniqueValueIfNew(PTag.assemble(pubKey, relayHint)) }

        /** [earlier] without [pubKey]. */
        fun unfollowUser(
            earlier: ContactListEvent,
            pubKey: HexKey,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ContactListEvent> = earlier.update(createdAt) { remove(PTag.TAG_NAME, pubKey) }
    }
}
