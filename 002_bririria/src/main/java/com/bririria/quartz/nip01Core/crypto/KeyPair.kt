/*
 * Reduces the three ways of building a key pair to one shape: pubKey is always set, and privKey is
 * set only when signing is possible.
 */
package com.bririria.quartz.nip01Core.crypto

import com.bririria.quartz.nip01Core.core.toHexKey

/**
 * A secp256k1 key pair. With no keys given, a new private key is made; with only a private key,
 * the public key is derived from it; with only a public key, the pair can verify but not sign.
 * [pubKey] is the 32-byte x-only key of BIP-340.
 */
class KeyPair(
    privKey: ByteArray? = null,
    pubKey: ByteArray? = null,
) {
    val privKey: ByteArray?
    val pubKey: ByteArray

    init {
        if (privKey == null && pubKey == null) {
            this.privKey = Nip01Crypto.privKeyCreate()
            this.pubKey = Nip01Crypto.pubKeyCreate(this.privKey)
        } else if (privKey != null) {
            // A given pubKey is ignored when privKey is present: the public key is always
            // recomputed from the private one, so the two cannot disagree.
            require(Nip01Crypto.isPrivKeyValid(privKey)) { "not a valid secp256k1 private key" }
            this.privKey = privKey
            this.pubKey = Nip01Crypto.pubKeyCreate(privKey)
        } else {
            this.privKey = null
            this.pubKey = pubKey!!
        }
    }

    override fun toString(): String = "KeyPair(pubKey=${pubKey.toHexKey()})"
}
