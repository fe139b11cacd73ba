/*
 * Signs and encrypts in-process with a KeyPair. Every path first takes the private key and throws
 * ReadOnlyException when there is none. Encryption and decryption share one conversation key,
 * derived from our private key and the peer's public key.
 */
package com.bririria.quartz.nip01Core.signers

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.EventFactory
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.Nip01Crypto
import com.bririria.quartz.nip44Encryption.Nip44v2

/** Signs with the private key held in [keyPair]; without one it is read-only. */
class NostrSignerInternal(
    val keyPair: KeyPair,
) : NostrSigner(keyPair.pubKey.toHexKey()) {
    override fun isWriteable(): Boolean = keyPair.privKey != null

    override suspend fun <T : Event> sign(
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): T = signSync(createdAt, kind, tags, content)

    override suspend fun nip44Encrypt(
        plaintext: String,
        toPublicKey: HexKey,
    ): String = Nip44v2.encrypt(plaintext, conversationKey(toPublicKey))

    override suspend fun nip44Decrypt(
        ciphertext: String,
        fromPublicKey: HexKey,
    ): String = Nip44v2.decrypt(ciphertext, conversationKey(fromPublicKey))

    /**
     * The same derivation serves encrypt and decrypt alike, so the peer's key is the only input
     * that changes between them.
     */
    private fun conversationKey(peer: HexKey): ByteArray =
        Nip44v2.conversationKey(keyPair.privKey ?: throw SignerExceptions.ReadOnlyException(), peer.hexToByteArray())

    /** Signs without suspending: the key is local. */
    fun <T : Event> signSync(
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): T {
        val privKey = keyPair.privKey ?: throw SignerExceptions.ReadOnlyException()
        // The id is computed over pubKey and the four fields, then signed. T must match the class
        // EventFactory.create builds for kind, because the cast below is not checked.
        val id = Nip01Crypto.eventId(pubKey, createdAt, kind, tags, content)
        val sig = Nip01Crypto.sign(id, privKey)
        @Suppress("UNCHECKED_CAST")
        return EventFactory.create(id.toHexKey(), pubKey, createdAt, kind, tags, content, sig.toHexKey()) as T
    }
}
