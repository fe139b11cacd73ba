/*
 * Wraps a NIP-46 message in a kind-24133 event. build makes the template for one payload that is
 * already encrypted, addressed by a single p tag, and recipientPubKey reads that address back from
 * a received event.
 */
package com.bririria.quartz.nip46RemoteSigner

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import com.bririria.quartz.utils.TimeUtils

/** A NIP-46 message (kind 24133): a NIP-44-encrypted request or response for the `p`-tagged key. */
@Immutable
class NostrConnectEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first p tag wins; an event without one gives null.
     */
    fun recipientPubKey(): HexKey? = tags.taggedUserIds().firstOrNull()

    companion object {
        const val KIND = 24133

        // createdAt defaults to the current time, and content is stored exactly as given, so the
        // message must be encrypted before this call.
        fun build(
            encryptedMessage: String,
            recipient: HexKey,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<NostrConnectEvent> = eventTemplate(KIND, encryptedMessage, createdAt) { add(PTag.assemble(recipient, null)) }
    }
}
