/*
 * Supplies the SHA-256 state and block step that the ShaDigest base reaches through resetState,
 * copyStateFrom, compress and writeState. The class keeps only the eight hash words h and a reused
 * message schedule w, so one instance must not be used by two threads at once. sha256 hashes a
 * whole array with a fresh digest, and sha256Into reuses one digest per thread. Sha256Midstate
 * keeps the state after a fixed prefix and copies it before each try, so mining a nonce rehashes
 * only the changing tail.
 */
package com.bririria.crypto.sha2

/**
 * SHA-256 (FIPS 180-4): 64-byte blocks, a 32-byte digest and an 8-byte length field.
 */
class Sha256 : ShaDigest(blockSize = 64, digestSize = 32, lengthSize = 8) {
    private val h = IntArray(8)
    private val w = IntArray(64)

    init {
        resetState()
    }

    override fun newInstance(): ShaDigest = Sha256()

    override fun resetState() {
        IV.copyInto(h)
    }

    /**
     * Expects the other digest to be a Sha256; any other ShaDigest throws ClassCastException. This
     * override copies only the eight hash words.
     */
    override fun copyStateFrom(other: ShaDigest) {
        (other as Sha256).h.copyInto(h)
    }

    override fun compress(block: ByteArray, offset: Int) {
        // Loads the 16 message words big-endian from block[offset, offset + 64), so the caller
        // must pass a full 64-byte block.
        for (t in 0 until 16) {
            val p = offset + 4 * t
            w[t] = (block[p].toInt() and 0xff shl 24) or
                (block[p + 1].toInt() and 0xff shl 16) or
                (block[p + 2].toInt() and 0xff shl 8) or
                (block[p + 3].toInt() and 0xff)
        }
        // Expands the schedule to 64 words. Int addition wraps, which gives the modulo 2^32 sums
        // the algorithm needs.
        for (t in 16 until 64) {
            val x = w[t - 15]
            val y = w[t - 2]
            val s0 = x.rotateRight(7) xor x.rotateRight(18) xor (x ushr 3)
            val s1 = y.rotateRight(17) xor y.rotateRight(19) xor (y ushr 10)
            w[t] = w[t - 16] + s0 + w[t - 7] + s1
        }
        // Works on copies of the hash words, so the previous hash value is still in h for the
        // feed-forward after the rounds.
        var a = h[0]
        var b = h[1]
        var c = h[2]
        var d = h[3]
        var e = h[4]
        var f = h[5]
        var g = h[6]
        var hh = h[7]
        for (t in 0 until 64) {
            val t1 = hh + (e.rotateRight(6) xor e.rotateRight(11) xor e.rotateRight(25)) +
                ((e and f) xor (e.inv() and g)) + K[t] + w[t]
            val t2 = (a.rotateRight(2) xor a.rotateRight(13) xor a.rotateRight(22)) +
                ((a and b) xor (a and c) xor (b and c))
            hh = g
            g = f
            f = e
            e = d + t1
            d = c
            c = b
            b = a
            a = t1 + t2
        }
        // Adding the starting words back makes each block's output depend on every earlier block.
        h[0] += a
        h[1] += b
        h[2] += c
        h[3] += d
        h[4] += e
        h[5] += f
        h[6] += g
        h[7] += hh
    }

    /**
     * Writes the eight words big-endian, filling out[offset, offset + 32) with the digest.
     */
    override fun writeState(out: ByteArray, offset: Int) {
        for (k in 0 until 8) {
            val v = h[k]
            out[offset + 4 * k] = (v ushr 24).toByte()
            out[offset + 4 * k + 1] = (v ushr 16).toByte()
            out[offset + 4 * k + 2] = (v ushr 8).toByte()
            out[offset + 4 * k + 3] = v.toByte()
        }
    }

    private companion object {
        val IV = words("6a09e667 bb67ae85 3c6ef372 a54ff53a 510e527f 9b05688c 1f83d9ab 5be0cd19")
        val K = words(
            "428a2f98 71374491 b5c0fbcf e9b5dba5 3956c25b 59f111f1 923f82a4 ab1c5ed5 " +
                "d807aa98 12835b01 243185be 550c7dc3 72be5d74 80deb1fe 9bdc06a7 c19bf174 " +
                "e49b69c1 efbe4786 0fc19dc6 240ca1cc 2de92c6f 4a7484aa 5cb0a9dc 76f988da " +
                "983e5152 a831c66d b00327c8 bf597fc7 c6e00bf3 d5a79147 06ca6351 14292967 " +
                "27b70a85 2e1b2138 4d2c6dfc 53380d13 650a7354 766a0abb 81c2c92e 92722c85 " +
                "a2bfe8a1 a81a664b c24b8b70 c76c51a3 d192e819 d6990624 f40e3585 106aa070 " +
                "19a4c116 1e376c08 2748774c 34b0bcb5 391c0cb3 4ed8aa4a 5b9cca4f 682e6ff3 " +
                "748f82ee 78a5636f 84c87814 8cc70208 90befffa a4506ceb bef9a3f7 c67178f2",
        )

        /**
         * Parses space-separated eight-digit hex words through Long, because words of 80000000 and
         * above overflow a direct Int parse; toInt then wraps them into negative Ints.
         */
        fun words(hex: String): IntArray = hex.split(' ').map { it.toLong(16).toInt() }.toIntArray()
    }
}

/** The SHA-256 digest of [data]. */
fun sha256(data: ByteArray): ByteArray = Sha256().apply { update(data) }.digest()

/**
 * Gives each thread its own Sha256, so sha256Into can run on many threads without sharing state or
 * allocating a digest per call.
 */
private val threadSha256 = ThreadLocal.withInitial { Sha256() }

/** Writes the SHA-256 digest of `data[0, length)` into [out] (32 bytes), reusing this thread's digest. */
fun sha256Into(
    out: ByteArray,
    data: ByteArray,
    length: Int,
) {
    val digest = threadSha256.get()
    digest.update(data, 0, length)
    digest.digestInto(out)
}

/**
 * A proof-of-work hasher: the hash state after `payload[0, prefixLength)` is kept, so each try
 * hashes only the rest of [payload], whose bytes (the nonce) the miner changes in place.
 */
class Sha256Midstate(
    private val payload: ByteArray,
    private val prefixLength: Int,
) {
    /**
     * prefix is hashed once here, so the payload bytes before prefixLength must not change
     * afterwards. If they do, the kept state no longer matches the payload.
     */
    private val prefix = Sha256().apply { update(payload, 0, prefixLength) }
    private val work = Sha256()
    private val out = ByteArray(32)

    /** Hashes the current payload and tells whether the digest starts with [bits] zero bits. */
    fun hasLeadingZeroBits(bits: Int): Boolean {
        // Each try starts from a copy of the prefix state, which leaves prefix untouched for the
        // next nonce.
        work.copyFrom(prefix)
        work.update(payload, prefixLength, payload.size - prefixLength)
        work.digestInto(out)
        // Counts zero bits from the front: each zero byte adds 8, and the first nonzero byte adds
        // its leading zeros within 8 bits. A digest starting 00 00 1f gives 8 + 8 + 3 = 19. An
        // all-zero digest gives 256.
        var zeros = 0
        for (b in out) {
            val v = b.toInt() and 0xff
            if (v == 0) {
                zeros += 8
                continue
            }
            zeros += Integer.numberOfLeadingZeros(v) - 24
            break
        }
        return zeros >= bits
    }
}
