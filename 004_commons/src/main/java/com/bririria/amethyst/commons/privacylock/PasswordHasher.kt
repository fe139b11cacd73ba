/*
 * Produces and checks self-describing password hashes. hash always writes the PBKDF2 form. verify
 * detects the format first, and reads the iteration count and salt from the stored string, so
 * hashes made with another count still verify. Callers can use isLegacyFormat to find stored
 * values that still need re-hashing after a successful verify.
 */
package com.bririria.amethyst.commons.privacylock

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hashes privacy-lock passwords: `pbkdf2-sha256$<iterations>$<salt>$<hash>` (PBKDF2-HMAC-SHA256,
 * random 16-byte salt, base64 fields). The legacy format, a bare hex SHA-256 of the password, is
 * still verified so that it can be re-hashed.
 */
object PasswordHasher {
    private const val PREFIX = "pbkdf2-sha256"
    /**
     * Each stored hash carries its own count, so changing this affects only new hashes.
     */
    private const val ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256
    private val random = SecureRandom()

    fun hash(password: CharArray): String {
        // A fresh salt per call means hashing the same password twice gives two different strings.
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val hash = pbkdf2(password, salt, ITERATIONS)
        val b64 = Base64.getEncoder()
        // The standard base64 alphabet never contains "$", so verify's split gives exactly four
        // fields.
        return listOf(PREFIX, ITERATIONS.toString(), b64.encodeToString(salt), b64.encodeToString(hash)).joinToString("$")
    }

    fun verify(
        password: CharArray,
        stored: String,
    ): Boolean {
        // A legacy value is 64 hex characters and contains no "$", so it can never be mistaken for
        // the PBKDF2 form.
        if (isLegacyFormat(stored)) {
            // The password is hashed as its UTF-8 bytes.
            val digest = MessageDigest.getInstance("SHA-256").digest(String(password).encodeToByteArray())
            // isEqual returns false when the lengths differ, and it does not stop at the first
            // differing byte.
            return MessageDigest.isEqual(digest, hexToBytes(stored))
        }
        val parts = stored.split('$')
        // A wrong prefix or field count is a plain mismatch, not an error.
        if (parts.size != 4 || parts[0] != PREFIX) return false
        // Zero, negative and non-numeric counts are rejected before PBEKeySpec sees them.
        val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
        return try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // false.
            val salt = Base64.getDecoder().decode(parts[2])
            val expected = Base64.getDecoder().decode(parts[3])
            MessageDigest.isEqual(pbkdf2(password, salt, iterations), expected)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** True for the old bare SHA-256 hex form. */
    fun isLegacyFormat(stored: String): Boolean = stored.length == 64 && stored.all { it in '0'..'9' || it in 'a'..'f' }

    private fun pbkdf2(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        // HASH_BITS of 256 gives a 32-byte result.
        val spec = PBEKeySpec(password, salt, iterations, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This clears the spec's own copy of the characters; the caller's array is left as it
            // was.
            spec.clearPassword()
        }
    }

    /**
     * Two hex characters per byte: "ff" gives 255, which becomes -1 as a Byte. It is called only
     * on 64-character values, which give 32 bytes.
     */
    private fun hexToBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
