package com.bririria.crypto.aes

/**
 * Pure-Kotlin GHASH over GF(2¹²⁸).
 *
 * The 128x128-bit GF(2) product is a carry-less multiply, performed here without any lookup table:
 *  - each 64-bit half is paired with its bit-reverse ([rev64]) so that [bmul64], which only yields the low 64 bits of a
 *    carry-less product, also gives the high bits;
 *  - three Karatsuba multiplications per bit order combine the halves;
 *  - the 256-bit product is then reduced back to 128 bits.
 *
 * Every step uses only fixed control flow and integer ALU operations (multiply/xor/mask/shift), with no
 * data-dependent branches and no memory lookups indexed by secret data.
 */
internal class Ghash(h: ByteArray) {
    // Hash subkey H as two big-endian 64-bit halves (h1 high, h0 low), and the bit-reversal of each half.
    private val h1: Long
    private val h0: Long
    private val h0r: Long
    private val h1r: Long

    // Xor of the two halves, used as the Karatsuba middle term.
    private val h2: Long
    private val h2r: Long

    // Running GHASH state Y, high and low halves.
    private var y1 = 0L
    private var y0 = 0L

    init {
        // Both reads need h to hold at least 16 bytes; a shorter key throws
        // IndexOutOfBoundsException.
        h1 = bigEndianLong(h, 0)
        h0 = bigEndianLong(h, 8)
        // The reversed and xored halves depend only on H, so they are computed once per key rather
        // than once per block.
        h0r = rev64(h0)
        h1r = rev64(h1)
        h2 = h0 xor h1
        h2r = h0r xor h1r
    }

    /**
     * Absorbs [length] bytes of [data] starting at [offset], zero-padding the final partial 16-byte block. A no-op for
     * empty input.
     */
    fun update(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size - offset,
    ) {
        var pos = offset
        var remaining = length
        while (remaining >= 16) {
            multiply(bigEndianLong(data, pos), bigEndianLong(data, pos + 8))
            pos += 16
            remaining -= 16
        }
        if (remaining > 0) {
            val block = ByteArray(16)
            // Padding is applied per call, so the AAD and the ciphertext are each padded to a
            // block boundary on their own, as GCM requires.
            data.copyInto(block, destinationOffset = 0, startIndex = pos, endIndex = pos + remaining)
            multiply(bigEndianLong(block, 0), bigEndianLong(block, 8))
        }
    }

    /** Absorbs the final length block `[aadBits]_64 || [dataBits]_64` (each in bits, big-endian). */
    fun updateLengths(
        aadBits: Long,
        dataBits: Long,
    ) = multiply(aadBits, dataBits)

    /** Writes the 16-byte GHASH result to [out] at [offset]. */
    fun digestInto(
        out: ByteArray,
        offset: Int = 0,
    ) {
        putBigEndianLong(out, offset, y1)
        putBigEndianLong(out, offset + 8, y0)
    }

    /** `Y = H · (Y xor ([block1]_64 || [block0]_64))` in GF(2¹²⁸), reduced mod x^128 + x^7 + x^2 + x + 1. */
    private fun multiply(
        block1: Long,
        block0: Long,
    ) {
        // Xor in the next 128-bit block.
        val a1 = y1 xor block1
        val a0 = y0 xor block0

        // Bit-reversed copies of each half.
        val a0r = rev64(a0)
        val a1r = rev64(a1)

        // Karatsuba middle-term operands.
        val a2 = a0 xor a1
        val a2r = a0r xor a1r

        // Three Karatsuba 64-bit multiplications in each bit order.
        var z0 = bmul64(a0, h0)
        var z1 = bmul64(a1, h1)
        var z2 = bmul64(a2, h2)
        var z0h = bmul64(a0r, h0r)
        var z1h = bmul64(a1r, h1r)
        var z2h = bmul64(a2r, h2r)

        // Karatsuba combine: middle term = z2 xor z0 xor z1 (and its reversed counterpart).
        z2 = z2 xor z0 xor z1
        z2h = z2h xor z0h xor z1h

        // Reverse the reversed-order products back to get the high halves of the carry-less products, then assemble
        // the 256-bit product in four words v0 (lowest) .. v3 (highest).
        z0h = rev64(z0h) ushr 1
        z1h = rev64(z1h) ushr 1
        z2h = rev64(z2h) ushr 1

        var v0 = z0
        var v1 = z0h xor z2
        var v2 = z1 xor z2h
        var v3 = z1h

        // Shift the 256-bit product left by one bit.
        v3 = (v3 shl 1) or (v2 ushr 63)
        v2 = (v2 shl 1) or (v1 ushr 63)
        v1 = (v1 shl 1) or (v0 ushr 63)
        v0 = v0 shl 1

        // Fold the low 128 bits into the high 128 bits, modulo x^128 + x^7 + x^2 + x + 1.
        v2 = v2 xor v0 xor (v0 ushr 1) xor (v0 ushr 2) xor (v0 ushr 7)
        v1 = v1 xor (v0 shl 63) xor (v0 shl 62) xor (v0 shl 57)
        v3 = v3 xor v1 xor (v1 ushr 1) xor (v1 ushr 2) xor (v1 ushr 7)
        v2 = v2 xor (v1 shl 63) xor (v1 shl 62) xor (v1 shl 57)

        // The reduced result is the upper 128 bits: [v3 | v2].
        y0 = v2
        y1 = v3
    }
}
