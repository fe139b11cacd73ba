/*
 * Shares one SecureRandom across the process. bytes fills a fresh array, and randomChars picks
 * each character uniformly from the 62 letters and digits.
 */
package com.bririria.crypto.random

import java.security.SecureRandom

/**
 * The process-wide source of secure random bytes: keys, ids and nonces come from here.
 */
object RandomInstance {
    private val random = SecureRandom()

    private const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** [size] random bytes. */
    fun bytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    /** [size] random letters and digits, for names that must not collide. */
    fun randomChars(size: Int): String = String(CharArray(size) { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] })
}
