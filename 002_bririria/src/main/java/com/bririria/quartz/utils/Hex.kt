package com.bririria.quartz.utils

/**
 * Lowercase hexadecimal, the text form of Nostr ids, keys and signatures.
 */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    /** True if [value] has an even, non-zero length and only hex digits (either case). */
    fun isHex(value: String?): Boolean {
        if (value.isNullOrEmpty() || value.length % 2 != 0) return false
        for (c in value) {
            if (c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F') return false
        }
        return true
    }

    /** True if [value] is 64 hex digits: an event id or a public key. */
    fun isHex64(value: String?): Boolean = value != null && value.length == 64 && isHex(value)

    fun encode(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xff
            out[2 * i] = DIGITS[v shr 4]
            out[2 * i + 1] = DIGITS[v and 0xf]
        }
        return String(out)
    }

    /** Decodes [hex]; throws [IllegalArgumentException] on an odd length or a non-hex character. */
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length ${hex.length}" }
        return ByteArray(hex.length / 2) { i -> ((digit(hex[2 * i]) shl 4) or digit(hex[2 * i + 1])).toByte() }
    }

    private fun digit(c: Char): Int =
        when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> throw IllegalArgumentException("not a hex digit: '$c'")
        }
}
