/*
 * encrypt seals a picture and returns the blob with a function that builds the pointer once the
 * blob's url is known. The caller uploads the blob and passes its url to that function.
 * isResolvable checks the field formats. decryptOrNull checks the blob's sha256 against hash
 * before decrypting, and turns any failure into null.
 */
package com.bririria.quartz.concord.cord02Community

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import kotlinx.serialization.Serializable
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A community picture kept encrypted on a media server: [url] of the blob, [hash] the sha256 of the
 * encrypted blob, and the AES-256-GCM [key] and [nonce] (hex) that open it. A pointer without key
 * is a plain picture [url].
 */
@Serializable
data class ImagePointer(
    val url: String,
    val hash: String = "",
    val key: String = "",
    val nonce: String = "",
) {
    /** True when the pointer names an encrypted blob this app can fetch and open. */
    fun isResolvable(): Boolean = url.isNotBlank() && HEX64.matches(hash.lowercase()) && HEX64.matches(key) && HEX24.matches(nonce)

    /** The picture in [ciphertext], or null when the blob is not the one pointed at or does not open. */
    fun decryptOrNull(ciphertext: ByteArray): ByteArray? =
        runCatching {
            // The lambda is inline, so this return exits decryptOrNull directly.
            if (sha256(ciphertext).toHexKey() != hash.lowercase()) return null
            // A GCM tag mismatch throws, and runCatching turns that into null.
            cipher(Cipher.DECRYPT_MODE, key.hexToByteArray(), nonce.hexToByteArray()).doFinal(ciphertext)
        }.getOrNull()

    companion object {
        // Anchored patterns: exactly 64 or 24 lowercase hex characters.
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val HEX24 = Regex("^[0-9a-f]{24}$")

        // A 128-bit GCM tag is appended when encrypting and checked when decrypting.
        private fun cipher(
            mode: Int,
            key: ByteArray,
            nonce: ByteArray,
        ): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }

        /** [plaintext] encrypted under a new [key] and [nonce]: the blob and a pointer waiting for its url. */
        fun encrypt(
            plaintext: ByteArray,
            key: ByteArray,
            nonce: ByteArray,
        ): Pair<ByteArray, (String) -> ImagePointer> {
            val blob = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext)
            // The hash covers the ciphertext including the GCM tag, the same bytes decryptOrNull
            // hashes.
            val hash = sha256(blob).toHexKey()
            // The lambda captures hash, key and nonce, so only the url is left to supply.
            return blob to { url -> ImagePointer(url, hash, key.toHexKey(), nonce.toHexKey()) }
        }
    }
}
