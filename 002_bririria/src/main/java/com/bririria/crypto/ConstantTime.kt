package com.bririria.crypto

/**
 * Compares two byte arrays in constant time, so the timing of the comparison does not reveal
 * the position of the first mismatching byte. Arrays of different sizes are rejected up front.
 */
fun ByteArray.equalsConstantTime(other: ByteArray): Boolean {
    // Only the contents are compared in constant time. A length mismatch returns at once, so the
    // sizes are not hidden.
    if (size != other.size) return false
    var diff = 0
    for (i in indices) {
        // The XORs are OR-accumulated with no early exit, so every call reads all bytes whatever
        // they hold.
        diff = diff or (this[i].toInt() xor other[i].toInt())
    }
    return diff == 0
}

/**
 * Returns an [Int] as a non-negative [Long], bypassing two's-complement sign extension.
 *
 * `(x ushr 1).toLong()` is always non-negative, so shifting it back left and or-ing in the
 * lowest bit rebuilds the full 32 bits without sign extension.
 */
internal fun Int.toUnsignedLong(): Long = ((this ushr 1).toLong() shl 1) or (this and 1).toLong()

/**
 * Returns the signed [Byte] value as a non-negative [Long] (0..255).
 *
 * `Byte.toLong()` sign-extends; the `and 0xFF` mask keeps only the low 8 bits.
 */
internal fun Byte.toUnsignedLong(): Long = (toInt() and 0xFF).toLong()
