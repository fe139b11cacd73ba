@file:JvmName("GhashKt")

package com.bririria.crypto.aes

import com.bririria.crypto.toUnsignedLong

// Masks selecting every fourth bit, starting at bit 0, 1, 2 and 3.
private const val H1 = 0x1111_1111_1111_1111L
private const val H2 = 0x2222_2222_2222_2222L
private const val H4 = 0x4444_4444_4444_4444L
/**
 * The value is above Long.MAX_VALUE, so it is written as unsigned and reinterpreted as the same
 * bit pattern.
 */
private val H8 = 0x8888_8888_8888_8888uL.toLong()

/**
 * Carry-less 64x64 multiply: returns the low 64 bits of the carry-less product of [x] and [y].
 *
 * Each operand is split into four lanes holding every fourth bit, so that ordinary integer multiplication of two
 * lanes leaves the wanted product bits at positions of one residue mod 4, while carries only disturb the other
 * positions, which the final masks drop. No lookup tables and no data-dependent branches are used.
 */
internal fun bmul64(
    x: Long,
    y: Long,
): Long {
    // Each lane keeps only bits four apart. The gaps leave room for carries, and the final masks
    // drop those positions.
    val x0 = x and H1
    val x1 = x and H2
    val x2 = x and H4
    val x3 = x and H8
    val y0 = y and H1
    val y1 = y and H2
    val y2 = y and H4
    val y3 = y and H8

    // Each zk gathers the lane products whose bits land at positions ≡ k (mod 4).
    val z0 = (x0 * y0) xor (x1 * y3) xor (x2 * y2) xor (x3 * y1)
    val z1 = (x0 * y1) xor (x1 * y0) xor (x2 * y3) xor (x3 * y2)
    val z2 = (x0 * y2) xor (x1 * y1) xor (x2 * y0) xor (x3 * y3)
    val z3 = (x0 * y3) xor (x1 * y2) xor (x2 * y1) xor (x3 * y0)

    // Keep only the bits of each zk at positions ≡ k (mod 4).
    return (z0 and H1) or (z1 and H2) or (z2 and H4) or (z3 and H8)
}

/** Bit-reverses [x]. */
internal fun rev64(x: Long): Long {
    // Swaps adjacent bits, then bit pairs, nibbles, bytes, 16-bit and 32-bit halves.
    var y = x
    y = ((y and 0x5555_5555_5555_5555L) shl 1) or ((y ushr 1) and 0x5555_5555_5555_5555L)
    y = ((y and 0x3333_3333_3333_3333L) shl 2) or ((y ushr 2) and 0x3333_3333_3333_3333L)
    y = ((y and 0x0F0F_0F0F_0F0F_0F0FL) shl 4) or ((y ushr 4) and 0x0F0F_0F0F_0F0F_0F0FL)
    y = ((y and 0x00FF_00FF_00FF_00FFL) shl 8) or ((y ushr 8) and 0x00FF_00FF_00FF_00FFL)
    y = ((y and 0x0000_FFFF_0000_FFFFL) shl 16) or ((y ushr 16) and 0x0000_FFFF_0000_FFFFL)
    return (y shl 32) or (y ushr 32)
}

/** Assembles the big-endian 64-bit word starting at [o]. */
internal fun bigEndianLong(
    b: ByteArray,
    o: Int,
): Long {
    var v = 0L
    // Requires o+8 ≤ b.size, or the read throws.
    for (i in 0..<8) {
        // The byte must be widened without sign extension, or a byte ≥ 0x80 would set every higher
        // bit of v.
        v = (v shl 8) or b[o + i].toUnsignedLong()
    }
    return v
}

/** Writes [v] as a big-endian 64-bit word starting at [o]. */
internal fun putBigEndianLong(
    b: ByteArray,
    o: Int,
    v: Long,
) {
    for (i in 0..<8) {
        // toByte keeps only the low 8 bits of each shifted value.
        b[o + i] = (v ushr (56 - 8 * i)).toByte()
    }
}
