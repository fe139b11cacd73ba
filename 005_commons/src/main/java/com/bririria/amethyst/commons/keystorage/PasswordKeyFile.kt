/*
 * Holds every account's private key in one encrypted file, with a plaintext map in memory once the
 * file is open. unlock or create must come first, because they set the derived key and the salt
 * that write needs. Every put or remove then rewrites the whole file. The public methods are
 * synchronized, so the map and the file change together.
 */
package com.bririria.amethyst.commons.keystorage

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Private keys kept in [file], encrypted (AES-256-GCM) with a key derived from the user's
 * password (PBKDF2-HMAC-SHA256, random salt). Layout: iterations (4 bytes), salt, IV, ciphertext
 * of `pubkey=privkey` lines. The password itself is never stored; after [unlock] only the
 * derived key is held in memory.
 */
class PasswordKeyFile(
    val file: File,
    private val iterations: Int = ITERATIONS,
) {
    private var key: SecretKeySpec? = null
    private var salt: ByteArray = ByteArray(0)
    /**
     * The iteration count the current key was derived with. After unlock it is the file's own
     * count, so rewrites keep it even if the constructor's count differs.
     */
    private var keyRounds: Int = iterations
    private val entries = LinkedHashMap<String, String>()

    fun exists(): Boolean = file.exists()

    val isUnlocked: Boolean get() = key != null

    /** Makes a new, empty key file under [password], replacing any earlier one. */
    @Synchronized
    fun create(password: CharArray) {
        salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        key = derive(password, salt, iterations)
        keyRounds = iterations
        entries.clear()
        write()
    }

    /** Opens the file with [password]; false when it does not open it (or there is no file). */
    @Synchronized
    fun unlock(password: CharArray): Boolean {
        if (!file.exists()) return false
        val buffer = ByteBuffer.wrap(file.readBytes())
        // Anything shorter than the fixed header of 4 + 16 + 12 = 32 bytes cannot be a key file.
        if (buffer.remaining() < 4 + SALT_BYTES + IV_BYTES) return false
        val rounds = buffer.int
        if (rounds <= 0) return false
        val fileSalt = ByteArray(SALT_BYTES).also { buffer.get(it) }
        val iv = ByteArray(IV_BYTES).also { buffer.get(it) }
        val sealed = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // A wrong password is not detected here but by the GCM tag check in doFinal.
        val candidate = derive(password, fileSalt, rounds)
        val plain =
            try {
                Cipher.getInstance(TRANSFORMATION).run {
                    init(Cipher.DECRYPT_MODE, candidate, GCMParameterSpec(TAG_BITS, iv))
                    doFinal(sealed)
                }
            } catch (e: GeneralSecurityException) {
                // A failed tag check leaves the earlier key, salt and entries as they were.
                return false
            }
        salt = fileSalt
        key = candidate
        keyRounds = rounds
        entries.clear()
        // Each line splits at its first '=' into account and secret. Lines without '=' are
        // dropped, and a repeated account keeps its last value.
        plain.decodeToString().lines().filter { '=' in it }.forEach { entries[it.substringBefore('=')] = it.substringAfter('=') }
        return true
    }

    @Synchronized
    fun get(account: String): String? = entries[account]

    @Synchronized
    fun put(
        account: String,
        secret: String,
    ) {
        entries[account] = secret
        write()
    }

    @Synchronized
    fun remove(account: String) {
        if (entries.remove(account) != null) write()
    }

    private fun write() {
        val current = checkNotNull(key) { "The key file is locked" }
        // A new random IV for every write, because GCM must not reuse an IV with the same key.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val plain = entries.entries.joinToString("\n") { "${it.key}=${it.value}" }.encodeToByteArray()
        val sealed =
            Cipher.getInstance(TRANSFORMATION).run {
                init(Cipher.ENCRYPT_MODE, current, GCMParameterSpec(TAG_BITS, iv))
                doFinal(plain)
            }
        // With no entries the file holds the 32-byte header plus the 16-byte GCM tag, 48 bytes in
        // all.
        val bytes = ByteBuffer.allocate(4 + salt.size + iv.size + sealed.size).putInt(keyRounds).put(salt).put(iv).put(sealed).array()
        file.parentFile?.mkdirs()
        // Writing a side file and moving it over the real one leaves either the old file or the
        // new one, never a half-written one.
        val temp = File(file.path + ".tmp")
        temp.writeBytes(bytes)
        try {
            // Owner read and write only. Where the file system has no POSIX permissions, read
            // access is limited to the owner instead.
            Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (e: UnsupportedOperationException) {
            temp.setReadable(false, false)
            temp.setReadable(true, true)
        }
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    private fun derive(
        password: CharArray,
        salt: ByteArray,
        rounds: Int,
    ): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, rounds, KEY_BITS)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            // Clears the spec's copy of the password once the key is derived.
            spec.clearPassword()
        }
    }

    companion object {
        private const val ITERATIONS = 210_000
        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val KEY_BITS = 256
        private const val TAG_BITS = 128
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private val random = SecureRandom()
    }
}
