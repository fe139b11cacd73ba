/*
 * Seals and opens passphrase-protected backup bytes. Each seal draws a fresh salt and nonce,
 * derives the AES key from the passphrase and salt, and writes the header in front of the
 * ciphertext. Opening reads the salt and nonce back from that header before decrypting.
 */
package com.bririria.amethyst.commons.model.cordn

import com.bririria.cordn.client.CordnGroupException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * A Cordn backup file: `CORDNBK1`, a 16-byte salt, a 12-byte nonce, then the archive sealed with
 * AES-256-GCM under a key derived from the passphrase (PBKDF2-HMAC-SHA256, [ROUNDS] rounds).
 */
object CordnArchive {
    private val MAGIC = "CORDNBK1".encodeToByteArray()
    const val ROUNDS = 210_000
    private val random = SecureRandom()

    private fun key(
        passphrase: String,
        salt: ByteArray,
    ): SecretKeySpec {
        // The derived key is 256 bits long.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ROUNDS, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    fun seal(
        plain: ByteArray,
        passphrase: String,
    ): ByteArray {
        if (passphrase.isEmpty()) throw CordnGroupException("a backup needs a passphrase")
        // A fresh salt and nonce on every call means sealing the same bytes twice gives different
        // output.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
        // The GCM output ends with a 16-byte tag. So the result is 8 + 16 + 12 bytes of header,
        // plus the plaintext length, plus 16.
        return MAGIC + salt + nonce + cipher.doFinal(plain)
    }

    fun open(
        sealed: ByteArray,
        passphrase: String,
    ): ByteArray {
        // The 28 bytes are the 16-byte salt and the 12-byte nonce. Anything shorter than the
        // header, or with different first bytes, is rejected before any key is derived.
        if (sealed.size < MAGIC.size + 28 || !sealed.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) throw CordnGroupException("not a Cordn backup")
        val salt = sealed.copyOfRange(MAGIC.size, MAGIC.size + 16)
        val nonce = sealed.copyOfRange(MAGIC.size + 16, MAGIC.size + 28)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
            cipher.doFinal(sealed, MAGIC.size + 28, sealed.size - MAGIC.size - 28)
        } catch (e: GeneralSecurityException) {
            // Every GeneralSecurityException is reported as a wrong passphrase, including a failed
            // tag check on altered bytes.
            throw CordnGroupException("wrong passphrase")
        }
    }
}
