/*
 * Defines the signing contract every login shares: callers ask for a signed event or NIP-44 text
 * and get it back, whatever holds the key. Implementations report through isWriteable whether
 * signing can succeed.
 */
package com.bririria.quartz.nip01Core.signers

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * Signs events as the user [pubKey]: with a local key ([NostrSignerInternal]) or through another
 * app or a remote signer. A signer that can't sign throws one of the [SignerExceptions].
 */
abstract class NostrSigner(
    val pubKey: HexKey,
) {
    /** True if this signer can sign (a read-only login can't). */
    abstract fun isWriteable(): Boolean

    abstract suspend fun <T : Event> sign(
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): T

    /** [plaintext] NIP-44-encrypted from this user to [toPublicKey]. */
    abstract suspend fun nip44Encrypt(
        plaintext: String,
        toPublicKey: HexKey,
    ): String

    /** The plaintext of the NIP-44 [ciphertext] that [fromPublicKey] sent to this user. */
    abstract suspend fun nip44Decrypt(
        ciphertext: String,
        fromPublicKey: HexKey,
    ): String

    /**
     * Unpacks an EventTemplate into the four fields the abstract sign takes, so T comes from the
     * template's type.
     */
    suspend fun <T : Event> sign(template: EventTemplate<T>): T = sign(template.createdAt, template.kind, template.tags, template.content)
}
