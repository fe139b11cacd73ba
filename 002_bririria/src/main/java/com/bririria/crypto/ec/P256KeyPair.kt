package com.bririria.crypto.ec

import com.bririria.crypto.equalsConstantTime

/**
 * A NIST P-256 key pair: a private key and its public key as byte arrays.
 *
 * Equality compares the private key in constant time, and [toString] only
 * reports the sizes of the keys, never their contents.
 */
data class P256KeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is P256KeyPair) return false
        // Only the private key goes through the constant-time comparison; the public key uses an
        // ordinary content comparison.
        return privateKey.equalsConstantTime(other.privateKey) && publicKey.contentEquals(other.publicKey)
    }

    /**
     * Hashes array contents, not identities, so pairs that compare equal always hash equal.
     */
    override fun hashCode(): Int {
        var result = privateKey.contentHashCode()
        result = 31 * result + publicKey.contentHashCode()
        return result
    }

    override fun toString() = "P256KeyPair(privateKey=<${privateKey.size} bytes>, publicKey=<${publicKey.size} bytes>)"
}
