/*
 * Builds and opens seals. rumor turns a template into an unsigned event with its computed id.
 * create encrypts the rumor's JSON to the receiver and has the author sign the seal, with no tags
 * and a time up to two days back. unseal decrypts the content and keeps the rumor only when its
 * author matches the seal's signer.
 */
package com.bririria.quartz.nip59Giftwrap.seals

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.EventFactory
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.Nip01Crypto
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.utils.TimeUtils

/**
 * A seal (NIP-59, kind 13): an unsigned event (the rumor) NIP-44-encrypted by its author to one
 * receiver and signed by the author, with no tags.
 */
@Immutable
class SealedRumorEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The rumor, decrypted by the receiver's [signer]; null when it is not this seal's author's own. */
    suspend fun unseal(signer: NostrSigner): Event? {
        // The seal's author encrypted the content, so decryption is keyed on pubKey. Content that
        // does not parse as an event gives null.
        val rumor = fromJsonOrNull(signer.nip44Decrypt(content, pubKey)) ?: return null
        // A rumor can claim any author: only the seal's signer is proven.
        return rumor.takeIf { it.pubKey == pubKey }
    }

    companion object {
        const val KIND = 13

        /** Now less up to two days, so wraps and seals do not tell when a message was sent (NIP-59). */
        fun randomPastTime(): Long = TimeUtils.now() - java.security.SecureRandom().nextLong(2 * TimeUtils.ONE_DAY)

        /** The unsigned event of [template] by [signer], with its id and an empty signature. */
        fun rumor(
            template: EventTemplate<*>,
            signer: NostrSigner,
        ): Event {
            // The id is hashed over the signer's key and the template's fields, so the rumor has a
            // stable id even though its signature is empty.
            val id = Nip01Crypto.eventId(signer.pubKey, template.createdAt, template.kind, template.tags, template.content).toHexKey()
            // The signature is left empty, so this event carries no proof of its author beyond the
            // seal that encloses it.
            return EventFactory.create(id, signer.pubKey, template.createdAt, template.kind, template.tags, template.content, "")
        }

        /** [rumor] sealed by [signer] to [receiver], dated up to two days back (NIP-59). */
        suspend fun create(
            rumor: Event,
            receiver: HexKey,
            signer: NostrSigner,
        ): SealedRumorEvent = signer.sign(randomPastTime(), KIND, emptyArray(), signer.nip44Encrypt(rumor.toJson(), receiver))
    }
}
