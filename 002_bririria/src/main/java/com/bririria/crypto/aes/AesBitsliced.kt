package com.bririria.crypto.aes

/**
 * Bitsliced AES block cipher. All round operations are pure bitwise ops
 * on a packed state, with no table lookups.
 *
 * Processes 1 to 4 blocks per call. Constructed once per AES key; the
 * expanded round-key table is reused across all calls. Holds no per-call
 * state — working buffers are supplied by the caller through [Scratch].
 */
internal class AesBitsliced(
    key: ByteArray,
) {
    /** Number of rounds, derived from the key length. */
    private val rounds: Int

    /**
     * Round keys, bitsliced. Layout: 8 `Long`s per round, indexed as
     * `roundKeys[8*round + bit]`.
     */
    private val roundKeys: LongArray

    /**
     * Working state for one batch of up to 4 blocks — caller-allocatable,
     * reuse across calls to avoid per-batch allocations.
     *
     * `q`   — 8 × `Long` bitsliced bytes for the S-box / round work.
     * `w`   — `IntArray` of 4 words per block for unpack/pack.
     */
    internal class Scratch {
        internal val q = LongArray(8)
        internal val w = IntArray(4 * 4) // 4 blocks × 4 words

        /**
         * Zeroes intermediate state derived from key and data so it does not linger after use.
         */
        fun clear() {
            q.fill(0L)
            w.fill(0)
        }
    }

    init {
        requireAesKey(key)
        // A 16-byte key gives 10 rounds, 24 gives 12 and 32 gives 14. Round keys are read from
        // index 0 up to rounds shl 3.
        rounds = key.size / 4 + 6
        roundKeys = expandKey(key, rounds)
    }

    /**
     * Encrypt 1..4 AES blocks from [src] starting at [srcOffset],
     * writing to [dst] starting at [dstOffset]. The first 16 × [count]
     * bytes of input are read; the same span is written to output.
     */
    fun encryptBlocks(
        src: ByteArray,
        srcOffset: Int,
        dst: ByteArray,
        dstOffset: Int,
        count: Int,
        scratch: Scratch,
    ) {
        val q = scratch.q
        load(scratch, src, srcOffset, count)
        addRoundKey(q, roundKeys, 0)
        // Rounds 1 through rounds-1 are full rounds. Round key u starts at index u shl 3, which is
        // 8 × u.
        for (u in 1 until rounds) {
            sbox(q)
            shiftRows(q)
            mixColumns(q)
            addRoundKey(q, roundKeys, u shl 3)
        }
        // The final round leaves out mixColumns.
        sbox(q)
        shiftRows(q)
        addRoundKey(q, roundKeys, rounds shl 3)
        store(scratch, dst, dstOffset, count)
    }

    /**
     * Decrypt 1..4 AES blocks. Equivalent to encrypt with the
     * inverse-cipher round sequence — same structure with invShiftRows /
     * invMixColumns / invSbox, and roundKeys walked in reverse.
     */
    fun decryptBlocks(
        src: ByteArray,
        srcOffset: Int,
        dst: ByteArray,
        dstOffset: Int,
        count: Int,
        scratch: Scratch,
    ) {
        val q = scratch.q
        load(scratch, src, srcOffset, count)
        // Decryption starts from the last round key and walks down to key 0.
        addRoundKey(q, roundKeys, rounds shl 3)
        var u = rounds - 1
        while (u >= 1) {
            invShiftRows(q)
            invSbox(q)
            // The round key is added before invMixColumns. This undoes encrypt's
            // mixColumns-then-addRoundKey order step by step.
            addRoundKey(q, roundKeys, u shl 3)
            invMixColumns(q)
            u--
        }
        invShiftRows(q)
        invSbox(q)
        addRoundKey(q, roundKeys, 0)
        store(scratch, dst, dstOffset, count)
    }

    // --- pack/unpack ------------------------------

    private fun load(
        scratch: Scratch,
        src: ByteArray,
        offset: Int,
        count: Int,
    ) {
        // This is checked before any read, so a bad count fails without touching src or the words.
        require(count in 1..4) { "1 to 4 blocks at a time, was $count" }
        val q = scratch.q
        val w = scratch.w
        // Read 4*count LE u32 lanes starting at offset.
        w.fill(0)
        // Blocks past count stay zero from the fill. The whole batch is processed, but only count
        // blocks are written back.
        for (i in 0 until 4 * count) {
            w[i] = littleEndianInt(src, offset + 4 * i)
        }
        // Interleave the words into lane pairs (0,4),(1,5),(2,6),(3,7),
        // then transpose into the bitsliced layout.
        interleaveIn(q, 0, 4, w, 0)
        interleaveIn(q, 1, 5, w, 4)
        interleaveIn(q, 2, 6, w, 8)
        interleaveIn(q, 3, 7, w, 12)
        ortho(q)
    }

    private fun store(
        scratch: Scratch,
        dst: ByteArray,
        offset: Int,
        count: Int,
    ) {
        val q = scratch.q
        val w = scratch.w
        ortho(q)
        // Inverse of the load interleave: lane pairs (0,4),(1,5),(2,6),(3,7).
        interleaveOut(w, 0, q[0], q[4])
        interleaveOut(w, 4, q[1], q[5])
        interleaveOut(w, 8, q[2], q[6])
        interleaveOut(w, 12, q[3], q[7])
        // Write `count` 16-byte AES blocks LE u32 (interleaveOut yields
        // 4 words per pass, so 4*count total).
        for (i in 0 until 4 * count) {
            val word = w[i]
            val o = offset + 4 * i
            // The least significant byte comes first, the same little-endian order load reads.
            dst[o] = word.toByte()
            dst[o + 1] = (word ushr 8).toByte()
            dst[o + 2] = (word ushr 16).toByte()
            dst[o + 3] = (word ushr 24).toByte()
        }
    }
}
