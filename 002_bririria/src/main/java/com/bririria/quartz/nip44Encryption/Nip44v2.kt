/*
 * Implements NIP-44 version 2 using secp256k1 ECDH and the JDK's ChaCha20 and HMAC-SHA256.
 * conversationKey is computed once per pair of users and passed to encrypt and decrypt. Each
 * message then derives its own keys from that key and a 32-byte nonce, pads the plaintext,
 * encrypts it, and MACs the nonce together with the ciphertext. decrypt checks the MAC before it
 * decrypts or unpads anything.
 */
package com.bririria.quartz.nip44Encryption

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * NIP-44 version 2 payload encryption: a conversation key from secp256k1 ECDH (the shared point's
 * x, through HKDF-extract with salt `nip44-v2`), then per message HKDF-expand over a random
 * 32-byte nonce into a ChaCha20 key and nonce and an HMAC-SHA256 key; the plaintext is padded to
 * hide its length. Payload: base64(`0x02` ‖ nonce ‖ ciphertext ‖ mac).
 */
object Nip44v2 {
    private const val VERSION: Byte = 2
    /**
     * Used as the HMAC key in conversationKey, which makes that HMAC the HKDF-extract step.
     */
    private val SALT = "nip44-v2".encodeToByteArray()
    /**
     * One shared SecureRandom supplies the default nonces.
     */
    private val random = SecureRandom()

    /** The key two users share: [privKey] (32 bytes) with the x-only [pubKey] (32 bytes). */
    fun conversationKey(
        privKey: ByteArray,
        pubKey: ByteArray,
    ): ByteArray {
        // The prefix byte 2 turns the x-only key into a compressed point with even y. Multiplying
        // that point by privKey gives the ECDH shared point.
        val point = Secp256k1.pubKeyTweakMul(byteArrayOf(2) + pubKey, privKey)
        // Bytes 1 to 32 of the result are the shared point's x coordinate, with the prefix byte
        // dropped.
        val sharedX = point.copyOfRange(1, 33)
        return hmac(SALT, sharedX)
    }

    /**
     * Passing a nonce makes the output deterministic for the same inputs; by default each call
     * draws 32 fresh random bytes.
     */
    fun encrypt(
        plaintext: String,
        conversationKey: ByteArray,
        nonce: ByteArray = ByteArray(32).also { random.nextBytes(it) },
    ): String {
        val (chachaKey, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        val ciphertext = chacha(Cipher.ENCRYPT_MODE, chachaKey, chachaNonce, pad(plaintext.encodeToByteArray()))
        // The MAC covers the nonce and the ciphertext, but not the version byte.
        val mac = hmac(hmacKey, nonce + ciphertext)
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + nonce + ciphertext + mac)
    }

    /** The plaintext of [payload]; throws [IllegalArgumentException] if it is malformed or its MAC does not match. */
    fun decrypt(
        payload: String,
        conversationKey: ByteArray,
    ): String {
        val data = Base64.getDecoder().decode(payload)
        // 99 bytes is the smallest possible payload: 1 version byte, 32 nonce bytes, 34 ciphertext
        // bytes (2 length bytes plus 32 padded) and 32 MAC bytes.
        require(data.size >= 99 && data[0] == VERSION) { "not a NIP-44 v2 payload" }
        val nonce = data.copyOfRange(1, 33)
        val ciphertext = data.copyOfRange(33, data.size - 32)
        val mac = data.copyOfRange(data.size - 32, data.size)
        val (chachaKey, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        // MessageDigest.isEqual compares without stopping at the first differing byte, and a
        // mismatch throws before any decryption.
        require(MessageDigest.isEqual(mac, hmac(hmacKey, nonce + ciphertext))) { "NIP-44 payload MAC does not match" }
        return unpad(chacha(Cipher.DECRYPT_MODE, chachaKey, chachaNonce, ciphertext))
    }

    /** The padded length of a [length]-byte plaintext. */
    fun paddedLength(length: Int): Int {
        // Any plaintext of up to 32 bytes is padded to 32.
        if (length <= 32) return 32
        // For 33 bytes, highestOneBit(32) shl 1 is 64, the chunk is 32, and the result is 64. For
        // 300 bytes, nextPower is 512, the chunk is 64, and the result is 64 × 5 = 320.
        val nextPower = Integer.highestOneBit(length - 1) shl 1
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((length - 1) / chunk + 1)
    }

    private fun pad(plain: ByteArray): ByteArray {
        // Empty input and input over 65535 bytes throw, because the 2-byte length prefix cannot
        // describe them.
        require(plain.isNotEmpty() && plain.size <= 65535) { "NIP-44 plaintext must be 1 to 65535 bytes" }
        val out = ByteArray(2 + paddedLength(plain.size))
        // The layout is a big-endian 2-byte length, then the text, then zeros up to the padded
        // size.
        out[0] = (plain.size shr 8).toByte()
        out[1] = plain.size.toByte()
        plain.copyInto(out, 2)
        return out
    }

    private fun unpad(padded: ByteArray): String {
        val length = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // Rejects length 0 and any total size that differs from the padding for that length, so a
        // wrong length prefix throws.
        require(length > 0 && padded.size == 2 + paddedLength(length)) { "bad NIP-44 padding" }
        return padded.copyOfRange(2, 2 + length).decodeToString()
    }

    private fun messageKeys(
        conversationKey: ByteArray,
        nonce: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> {
        require(nonce.size == 32) { "NIP-44 nonce must be 32 bytes" }
        // Expands to 76 bytes: a 32-byte ChaCha20 key, a 12-byte ChaCha20 nonce and a 32-byte HMAC
        // key, in that order.
        val okm = hkdfExpand(conversationKey, nonce, 76)
        return Triple(okm.copyOfRange(0, 32), okm.copyOfRange(32, 44), okm.copyOfRange(44, 76))
    }

    private fun hkdfExpand(
        prk: ByteArray,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        // Each block is T(n) = HMAC(prk, T(n-1) ‖ info ‖ n), with T(0) empty. For 76 bytes that is
        // three 32-byte blocks, cut to 76 on return.
        while (out.size() < length) {
            block = hmac(prk, block + info + byteArrayOf(counter.toByte()))
            out.write(block)
            counter++
        }
        return out.toByteArray().copyOf(length)
    }

    /**
     * Creates a new Mac on every call, so no instance is shared between callers.
     */
    private fun hmac(
        key: ByteArray,
        data: ByteArray,
    ): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /**
     * The block counter starts at 0. ChaCha20 is a stream cipher, so the output length equals the
     * input length, and encryption and decryption apply the same keystream.
     */
    private fun chacha(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        data: ByteArray,
    ): ByteArray = Cipher.getInstance("ChaCha20").apply { init(mode, SecretKeySpec(key, "ChaCha20"), ChaCha20ParameterSpec(nonce, 0)) }.doFinal(data)
}
