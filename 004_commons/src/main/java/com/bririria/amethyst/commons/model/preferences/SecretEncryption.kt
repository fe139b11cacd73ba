/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, under one 256-bit key read from, or
 * first written to, [keyFile]. The key loads lazily, on the first encrypt or decrypt. Each
 * ciphertext is the 12-byte IV followed by the GCM output, which holds the encrypted bytes and a
 * 16-byte tag.
 */
package com.bririria.amethyst.commons.model.preferences

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts secrets kept on disk (AES-256-GCM) with a key held in [keyFile], readable by this user
 * only, made on first use. [decrypt] gives null for bytes it did not encrypt or that were changed.
 */
class SecretEncryption(
    private val keyFile: File = File(AppFolder.dir(), "secret.key"),
) {
    private val key: SecretKeySpec by lazy { SecretKeySpec(loadOrCreateKey(), "AES") }

    fun encrypt(bytes: ByteArray): ByteArray {
        // Each call uses a fresh random IV, because GCM must never reuse an IV under the same key.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // The output is the input length plus 28 bytes: 20 plaintext bytes give 48.
        return iv + cipher.doFinal(bytes)
    }

    fun decrypt(bytes: ByteArray): ByteArray? {
        // Too short to hold an IV and any GCM output.
        if (bytes.size <= IV_SIZE) return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            // A failed tag check throws AEADBadTagException, which is a GeneralSecurityException,
            // so altered bytes return null.
            cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        } catch (e: java.security.GeneralSecurityException) {
            null
        }
    }

    /**
     * Synchronized, so two threads never both create and write a key.
     */
    @Synchronized
    private fun loadOrCreateKey(): ByteArray {
        // A key file of any other length is replaced with a fresh key, after which earlier
        // ciphertexts no longer decrypt.
        if (keyFile.exists() && keyFile.length() == KEY_SIZE.toLong()) return keyFile.readBytes()
        val fresh = ByteArray(KEY_SIZE).also { random.nextBytes(it) }
        keyFile.parentFile?.mkdirs()
        keyFile.writeBytes(fresh)
        try {
            // Owner read and write only.
            Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (e: UnsupportedOperationException) {
            // Where POSIX permissions are not supported, read access is removed for everyone and
            // then given back to the owner.
            keyFile.setReadable(false, false)
            keyFile.setReadable(true, true)
        }
        return fresh
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE = 32
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private val random = SecureRandom()
    }
}
