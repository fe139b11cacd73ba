/*
 * Wraps seals for one receiver and opens them. create signs each wrap with a fresh key pair, so
 * the wrap's pubKey is not the sender's. unwrapRumor first checks the `p` tag, then decrypts the
 * wrap into a seal with unwrap and unseals it. Any exception along the way becomes null.
 */
package com.bririria.quartz.nip59Giftwrap.wraps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip59Giftwrap.seals.SealedRumorEvent

/**
 * A gift wrap (NIP-59, kind 1059): a seal NIP-44-encrypted to its receiver (the `p` tag) by a
 * one-time key that signs the wrap, so relays see neither author nor content.
 */
@Immutable
class GiftWrapEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Only the first `p` tag counts. When there is none, the result is null, which unwrapRumor
     * treats as not addressed to the signer.
     */
    fun recipientPubKey(): HexKey? = tags.firstOrNull { it.size > 1 && it[0] == "p" }?.get(1)

    /** The seal inside, decrypted by the receiver's [signer]; null when it is no seal. */
    suspend fun unwrap(signer: NostrSigner): SealedRumorEvent? = fromJsonOrNull(signer.nip44Decrypt(content, pubKey)) as? SealedRumorEvent

    /** The rumor inside, through the seal; null when this wrap is not for [signer] or does not open. */
    suspend fun unwrapRumor(signer: NostrSigner): Event? =
        if (recipientPubKey() != signer.pubKey) null else runCatching { unwrap(signer)?.unseal(signer) }.getOrNull()

    companion object {
        const val KIND = 1059

        /** [seal] wrapped for [receiver] under a new key. */
        suspend fun create(
            seal: SealedRumorEvent,
            receiver: HexKey,
        ): GiftWrapEvent {
            // A new key pair is made on every call, so two wraps never share a signing key.
            val oneTime = NostrSignerInternal(KeyPair())
            // The wrap draws its own random past time, separate from the seal's.
            return oneTime.sign(SealedRumorEvent.randomPastTime(), KIND, arrayOf(arrayOf("p", receiver)), oneTime.nip44Encrypt(seal.toJson(), receiver))
        }
    }
}
