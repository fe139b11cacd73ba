package com.bririria.quartz.nip01Core.signers

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.EventFactory
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.Nip01Crypto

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

    /** Signs without suspending: the key is local. */
    fun <T : Event> signSync(
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): T {
        val privKey = keyPair.privKey ?: throw SignerExceptions.ReadOnlyException()
        val id = Nip01Crypto.eventId(pubKey, createdAt, kind, tags, content)
        val sig = Nip01Crypto.sign(id, privKey)
        @Suppress("UNCHECKED_CAST")
        return EventFactory.create(id.toHexKey(), pubKey, createdAt, kind, tags, content, sig.toHexKey()) as T
    }
}
