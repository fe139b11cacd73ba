/*
 * Wraps the JCA ChaCha20-Poly1305 cipher with one fixed key and nonce. Each call gets a new Cipher
 * instance, so no state carries between encrypt and decrypt.
 */
package com.bririria.marmot.mip01Groups

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The group picture's cipher (MIP-01): ChaCha20-Poly1305 with the group data extension's
 * 32-byte `image_key` and 12-byte `image_nonce`; the blob on Blossom is the ciphertext.
 */
class MarmotGroupImageCipher(
    private val key: ByteArray,
    private val nonce: ByteArray,
) {
    /**
     * The output is the ciphertext followed by the 16-byte Poly1305 tag.
     */
    fun encrypt(plain: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, plain)

    /** The picture's bytes; throws when [encrypted] was not sealed with this key and nonce. */
    fun decrypt(encrypted: ByteArray): ByteArray = run(Cipher.DECRYPT_MODE, encrypted)

    private fun run(
        mode: Int,
        input: ByteArray,
    ): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            // In decrypt mode, a tag mismatch throws AEADBadTagException instead of returning
            // bytes.
            doFinal(input)
        }
}
