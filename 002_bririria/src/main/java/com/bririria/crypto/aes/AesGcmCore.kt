package com.bririria.crypto.aes

/** Rejects an empty nonce, which has no defined GCM meaning. */
internal fun requireGcmNonce(nonce: ByteArray) {
    // An empty nonce would reach the GHASH path with zero blocks, so it is refused before any key
    // material is touched.
    require(nonce.isNotEmpty()) { "AES-GCM nonce must not be empty" }
}

/**
 * The pre-counter block `J0`: `nonce || 0³¹ || 1` for a 96-bit nonce, otherwise the GHASH of the
 * zero-padded nonce plus the length block.
 *
 * [hashKey] is only read for a non-96-bit nonce, yielding the 16-byte GHASH subkey H; `hashKey()` is
 * never invoked on the 96-bit path.
 */
internal inline fun gcmJ0(
    nonce: ByteArray,
    hashKey: () -> ByteArray,
): ByteArray {
    requireGcmNonce(nonce)
    // A 12-byte nonce skips GHASH: copyOf(16) zero-fills bytes 12..14 and byte 15 set to 1 makes
    // the counter start at 1.
    if (nonce.size == 12) {
        val j0 = nonce.copyOf(16)
        j0[15] = 1
        return j0
    }
    val ghash = Ghash(hashKey())
    ghash.update(nonce)
    // The AAD bit count is 0 because only the nonce is hashed. Widening to Long before ×8 keeps
    // very long nonces from overflowing Int.
    ghash.updateLengths(aadBits = 0L, dataBits = nonce.size.toLong() * 8)
    return ByteArray(16).also(ghash::digestInto)
}

/** The 16-byte tag `S xor encryptedJ0` where `S = GHASH(H, aad, ciphertext)`, returned as a new array. */
internal fun gcmTag(
    hashKey: ByteArray,
    encryptedJ0: ByteArray,
    aad: ByteArray,
    ciphertext: ByteArray,
    ciphertextLength: Int,
): ByteArray {
    val ghash = Ghash(hashKey)
    ghash.update(aad)
    // Only the first ciphertextLength bytes are hashed, so the buffer may be longer than the
    // ciphertext.
    ghash.update(ciphertext, 0, ciphertextLength)
    ghash.updateLengths(aadBits = aad.size.toLong() * 8, dataBits = ciphertextLength.toLong() * 8)
    val tag = ByteArray(16)
    ghash.digestInto(tag)
    for (i in 0 until 16) tag[i] = (tag[i].toInt() xor encryptedJ0[i].toInt()).toByte()
    return tag
}
