/*
 * Checks only the shape of a NIP-04 payload and decrypts nothing.
 */
package com.bririria.quartz.nip04Dm.crypto

/**
 * The NIP-04 encrypted payload: `<base64 ciphertext>?iv=<base64 16-byte iv>`.
 */
object EncryptedInfo {
    private const val IV_MARK = "?iv="

    /** True if [content] has the NIP-04 payload shape. */
    fun isNIP04(content: String): Boolean {
        val at = content.indexOf(IV_MARK)
        // at <= 0 covers both a missing mark and an empty ciphertext before it.
        if (at <= 0) return false
        val cipher = content.substring(0, at)
        val iv = content.substring(at + IV_MARK.length)
        // A 16-byte iv is 24 base64 characters, padding included.
        return iv.length == 24 && cipher.length % 4 == 0 && isBase64(cipher) && isBase64(iv)
    }

    private fun isBase64(text: String): Boolean {
        // Up to two trailing '=' are allowed; every other character must be in the standard base64
        // alphabet.
        val body = text.trimEnd('=')
        return text.length - body.length <= 2 && body.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' }
    }
}
