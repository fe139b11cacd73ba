/*
 * Wraps a signer in one that passes every call it overrides to the original, except that sign
 * first strips `client` tags from the tags it is given.
 */
package com.bririria.quartz.nip89AppHandlers.clientTag

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner

/** The NIP-89 `client` tag: [name, `31990:pubkey:d` handler address, relay hint]. */
const val CLIENT_TAG = "client"

/** This signer, but every event it signs leaves out the `client` tag (NIP-89 allows opting out). */
fun NostrSigner.withoutClientTag(): NostrSigner {
    // Captured so the anonymous object's members can reach the wrapped signer; inside the object,
    // `this` is the wrapper.
    val inner = this
    return object : NostrSigner(inner.pubKey) {
        override fun isWriteable() = inner.isWriteable()

        override suspend fun <T : Event> sign(
            createdAt: Long,
            kind: Int,
            tags: TagArray,
            content: String,
        ): T = inner.sign(createdAt, kind, tags.filterNot { it.firstOrNull() == CLIENT_TAG }.toTypedArray(), content)

        override suspend fun nip44Encrypt(
            plaintext: String,
            toPublicKey: HexKey,
        ) = inner.nip44Encrypt(plaintext, toPublicKey)

        override suspend fun nip44Decrypt(
            ciphertext: String,
            fromPublicKey: HexKey,
        ) = inner.nip44Decrypt(ciphertext, fromPublicKey)
    }
}
