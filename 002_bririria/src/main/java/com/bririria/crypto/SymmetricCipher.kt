package com.bririria.crypto

/**
 * A minimal symmetric-cipher contract — encrypt / decrypt a blob with a previously-agreed
 * key. The key-agreement step that produces the symmetric key is out of scope.
 */
interface SymmetricCipher {
    /** Cipher id, for log / error attribution. */
    fun name(): String

    /**
     * Encrypt [bytesToEncrypt] and return the wire bytes. The format is scheme-specific.
     */
    fun encrypt(bytesToEncrypt: ByteArray): ByteArray

    /** Throwing decrypt — callers wrap in try/catch or use [decryptOrNull]. */
    fun decrypt(bytesToDecrypt: ByteArray): ByteArray

    /** Safe variant that returns null on failure instead of throwing. */
    fun decryptOrNull(bytesToDecrypt: ByteArray): ByteArray?
}

/** Shared `decryptOrNull` that catches only `IllegalArgumentException`. */
internal inline fun nullOnDecryptFailure(decryption: () -> ByteArray): ByteArray? =
    try {
        // Only IllegalArgumentException becomes null. Any other exception thrown by the decryption
        // still reaches the caller.
        decryption()
    } catch (_: IllegalArgumentException) {
        null
    }
