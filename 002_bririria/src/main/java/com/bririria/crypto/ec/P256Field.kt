package com.bririria.crypto.ec

import com.bririria.crypto.toUnsignedLong

/**
 * Constant-time arithmetic in GF(p) for the NIST P-256 prime
 * p = 2^256 - 2^224 + 2^192 + 2^96 - 1. Elements are represented as eight 32-bit limbs of a
 * [LongArray] (little-endian, value in [0, 2^32)), held in Montgomery form (a*R mod p, R = 2^256).
 *
 * Multiplication is a fixed schoolbook-with-Montgomery-reduction sequence, and the inversion uses
 * a **fixed** Fermat exponent (p - 2). No operand indexes a table or drives a branch.
 */
object P256Field {
    const val LIMBS = 8
    private const val MASK = 0xFFFFFFFFL

    /**
     * Little-endian limbs: limbs 0..2 all ones give 2^96 - 1, limb 6 = 1 gives 2^192, and limb 7
     * all ones gives 2^256 - 2^224.
     */
    private val P = longArrayOf(MASK, MASK, MASK, 0L, 0L, 0L, 1L, MASK)
    /**
     * Must be R^2 mod p, so that mul(a, R2) = a*R^2*R^-1 = a*R is the conversion done by
     * toMontgomery.
     */
    private val R2 =
        longArrayOf(
            0x00000003L,
            0x00000000L,
            0xFFFFFFFFL,
            0xFFFFFFFBL,
            0xFFFFFFFEL,
            0xFFFFFFFFL,
            0xFFFFFFFDL,
            0x00000004L,
        )
    /**
     * Standard-form 1. mul(a, PLAIN_ONE) = a*1*R^-1, which is the conversion out of Montgomery
     * form.
     */
    private val PLAIN_ONE = longArrayOf(1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)

    /** Montgomery-form multiplicative identity (1 * R mod p). */
    val ONE = longArrayOf(1L, 0L, 0L, 0x00000000FFFFFFFFL, 0x00000000FFFFFFFFL, 0xFFFFFFFFL, 0xFFFFFFFEL, 0L)

    /** The prime p, big-endian. */
    val P_BYTES: ByteArray =
        ByteArray(32).also { out ->
            for (i in 0 until 32) {
                // Byte 0 is the most significant, so it comes from limb 7 at shift 24. Byte 31
                // comes from limb 0 at shift 0.
                val limb = 7 - i / 4
                val shift = 24 - 8 * (i % 4)
                out[i] = (P[limb] ushr shift).toInt().toByte()
            }
        }

    /**
     * Zero has the same limbs in standard and Montgomery form, because 0*R = 0.
     */
    fun zero() = LongArray(LIMBS)

    /**
     * Montgomery multiplication, out = a*b*R^-1 mod p (CIOS, fixed 8 unrolled iterations - no
     * conditional branches, no operand-indexed memory). All intermediate limbs fit 64 bits (limbs
     * < 2^32 so each partial product < 2^64; a carry pass adds < 2^33 to a value < 2^32, so the
     * t[8]/t[9] accumulators stay bounded), so no unsigned high-multiply is needed.
     */
    fun mul(
        out: LongArray,
        a: LongArray,
        b: LongArray,
    ) {
        // a is copied into locals, b[i] is read once per pass, and out is written only at the very
        // end. That lets out alias a or b, which sqr(r, r) and invert rely on.
        val a0 = a[0]
        val a1 = a[1]
        val a2 = a[2]
        val a3 = a[3]
        val a4 = a[4]
        val a5 = a[5]
        val a6 = a[6]
        val a7 = a[7]
        // 10-word accumulator t0..t9; each reduction pass folds t9 into t8.
        var t0 = 0L
        var t1 = 0L
        var t2 = 0L
        var t3 = 0L
        var t4 = 0L
        var t5 = 0L
        var t6 = 0L
        var t7 = 0L
        var t8 = 0L
        var t9 = 0L
        var s: Long
        var c: Long
        var bi = b[0] // iteration 0, unrolled: t = a * b[0] (no accumulate)
        s = a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        t8 = c
        t9 = 0L
        // Because p ≡ -1 mod 2^32, -p^-1 mod 2^32 is 1, so the reduction multiplier m is t0
        // itself. Adding m*p makes the low limb exactly zero, so the limbs shift down one place
        // (the divide by 2^32) and limb 0 is never stored.
        var m = t0 // P[0] == MASK; (m << 32 - m) low bits == -m
        t0 = t1
        t1 = t2
        // The m*2^96 term of m*p lands in the shifted limb 2, and the m*2^192 term lands in the
        // shifted limb 5, below.
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        // This is the m*(2^256 - 2^224) term of m*p landing in the shifted top limb. m < 2^32
        // keeps (m shl 32) - m non-negative, and the sum stays below 2^64, so ushr 32 gives the
        // true carry.
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[1] // iteration 1: t += a * b[1]
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        // t8 plus the carry can exceed 32 bits, so the overflow moves to t9 and is folded back
        // into t8 after the reduction.
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[2] // iteration 2
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[3] // iteration 3
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[4] // iteration 4
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[5] // iteration 5
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[6] // iteration 6
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        bi = b[7] // iteration 7
        s = t0 + a0 * bi
        t0 = s and MASK
        c = s ushr 32
        s = t1 + a1 * bi + c
        t1 = s and MASK
        c = s ushr 32
        s = t2 + a2 * bi + c
        t2 = s and MASK
        c = s ushr 32
        s = t3 + a3 * bi + c
        t3 = s and MASK
        c = s ushr 32
        s = t4 + a4 * bi + c
        t4 = s and MASK
        c = s ushr 32
        s = t5 + a5 * bi + c
        t5 = s and MASK
        c = s ushr 32
        s = t6 + a6 * bi + c
        t6 = s and MASK
        c = s ushr 32
        s = t7 + a7 * bi + c
        t7 = s and MASK
        c = s ushr 32
        s = t8 + c
        t8 = s and MASK
        t9 = s ushr 32
        m = t0
        t0 = t1
        t1 = t2
        s = t3 + m
        t2 = s and MASK
        c = s ushr 32
        s = t4 + c
        t3 = s and MASK
        c = s ushr 32
        s = t5 + c
        t4 = s and MASK
        c = s ushr 32
        s = t6 + m + c
        t5 = s and MASK
        c = s ushr 32
        s = t7 + (m shl 32) - m + c
        t6 = s and MASK
        c = s ushr 32
        s = t8 + c
        t7 = s and MASK
        t8 = t9 + (s ushr 32)

        // Branchless final reduction: result < 2p lives in (t7..t0, t8). Subtract p and, if the
        // subtraction did not borrow (result >= p), keep it; otherwise keep t. Masked, no branch.
        var borrow = 0L // t - p, held in t7..t0
        // Only the borrow of t - p is computed here. Each t limb is below 2^32, so the difference
        // is negative exactly when a borrow occurs.
        borrow = (t0 - MASK - borrow) ushr 63
        borrow = (t1 - MASK - borrow) ushr 63
        borrow = (t2 - MASK - borrow) ushr 63
        borrow = (t3 - 0L - borrow) ushr 63
        borrow = (t4 - 0L - borrow) ushr 63
        borrow = (t5 - 0L - borrow) ushr 63
        borrow = (t6 - 1L - borrow) ushr 63
        borrow = (t7 - MASK - borrow) ushr 63
        val keep = -((1L - borrow) or t8) // all-ones iff t >= p (borrow==0) or t8 set (t >= 2^256)
        borrow = 0L
        s = t0 - (keep and MASK) - borrow
        out[0] = s and MASK
        borrow = s ushr 63
        s = t1 - (keep and MASK) - borrow
        out[1] = s and MASK
        borrow = s ushr 63
        s = t2 - (keep and MASK) - borrow
        out[2] = s and MASK
        borrow = s ushr 63
        s = t3 - (keep and 0L) - borrow
        out[3] = s and MASK
        borrow = s ushr 63
        s = t4 - (keep and 0L) - borrow
        out[4] = s and MASK
        borrow = s ushr 63
        s = t5 - (keep and 0L) - borrow
        out[5] = s and MASK
        borrow = s ushr 63
        s = t6 - (keep and 1L) - borrow
        out[6] = s and MASK
        borrow = s ushr 63
        s = t7 - (keep and MASK) - borrow
        // The final borrow is dropped. When t8 was set, that borrow cancels the 2^256 carried in
        // t8, so the wrapped limbs hold t + 2^256 - p.
        out[7] = s and MASK
    }

    fun sqr(
        out: LongArray,
        a: LongArray,
    ) = mul(out, a, a)

    /** out = (a + b) mod p. */
    fun add(
        out: LongArray,
        a: LongArray,
        b: LongArray,
    ) {
        var c = 0L
        for (i in 0 until LIMBS) {
            // Each s is below 2^33, so c is 0 or 1. Inputs must already be reduced below p for the
            // single conditional subtraction to suffice.
            val s = a[i] + b[i] + c
            out[i] = s and MASK
            c = s ushr 32
        }
        // a,b < p so sum < 2^257; subtract p if t >= p (or the top bit was set), branchless.
        subtractPIfAtLeastP(out, c)
    }

    /** out = (a - b) mod p. */
    fun sub(
        out: LongArray,
        a: LongArray,
        b: LongArray,
    ) {
        var borrow = 0L
        for (i in 0 until LIMBS) {
            val d = a[i] - b[i] - borrow
            out[i] = d and MASK
            borrow = d ushr 63
        }
        // If the subtraction borrowed, add p back (conditioned by the all-ones borrow mask).
        val mask = -borrow // all ones iff borrowed
        var c = 0L
        for (i in 0 until LIMBS) {
            // The last carry is dropped. For example, 0 - 1 gives 2^256 - 1, and adding p yields
            // 2^256 + p - 1, which wraps to p - 1.
            val s = out[i] + (P[i] and mask) + c
            out[i] = s and MASK
            c = s ushr 32
        }
    }

    /** Subtracts p from t if the top carry `carry` is set or t >= p, branchlessly. */
    private fun subtractPIfAtLeastP(
        t: LongArray,
        carry: Long,
    ) {
        var borrow = 0L
        for (i in 0 until LIMBS) {
            // This pass only computes the borrow. d is discarded so t stays intact for the masked
            // subtraction below.
            val d = t[i] - P[i] - borrow
            borrow = (d ushr 63)
        }
        // keep mask = all-ones when carry set OR t >= p (borrow == 0).
        val keep = -((1L - borrow) or carry)
        borrow = 0L
        for (i in 0 until LIMBS) {
            // When carry is set, the final borrow from this subtraction cancels it, leaving (sum -
            // p) in 8 limbs.
            val d = t[i] - (P[i] and keep) - borrow
            t[i] = d and MASK
            borrow = d ushr 63
        }
    }

    /** Converts a (standard form) to Montgomery form: out = a*R mod p. */
    fun toMontgomery(
        out: LongArray,
        a: LongArray,
    ) = mul(out, a, R2)

    /** Converts a (Montgomery form) back to standard form: out = a*R^-1 mod p. */
    fun fromMontgomery(
        out: LongArray,
        a: LongArray,
    ) = mul(out, a, PLAIN_ONE)

    /**
     * Constant-time inversion via Fermat: a^(p-2). The exponent (p-2) is a **fixed public
     * constant**, so the left-to-right square-and-multiply ladder's branching depends only on it -
     * the base `a` is never used to choose a branch or an index. Works for a = 0 too (returns 0).
     */
    fun invert(
        out: LongArray,
        a: LongArray,
    ) {
        // r starts at Montgomery 1, and mul keeps Montgomery form, so a Montgomery-form input
        // gives a Montgomery-form inverse.
        val r = ONE.copyOf()
        // Copying a before the loop lets out be the same array as a.
        val base = a.copyOf()
        // exponent bit i of (p - 2): scan the 256-bit constant MSB-first; static, not operand-derived.
        for (bit in 255 downTo 0) {
            // The top bit of p - 2 is set, so the leading squaring of ONE stays ONE and costs
            // nothing in correctness.
            sqr(r, r)
            if (exponentBit(bit)) mul(r, r, base)
        }
        r.copyInto(out)
        // The working copies are zeroed so that neither a nor its inverse stays in them.
        r.fill(0L)
        base.fill(0L)
    }

    /**
     * Bit [bit] of p - 2 (p - 2 == p with the low limb MASK - 2; only the low limb differs from p).
     * The value is the fixed public constant p - 2.
     */
    private fun exponentBit(bit: Int): Boolean {
        // p - 2 differs from p only in the low limb, 0xFFFFFFFF - 2, with no borrow into limb 1.
        // The other limbs come straight from P.
        val limb = if (bit < 32) (MASK - 2) else P[bit / 32] // p and p-2 share limbs 1..7
        return ((limb ushr (bit % 32)) and 1L) == 1L
    }

    /** Branchless test: 1 if all limbs are 0, else 0. */
    fun isZero(a: LongArray): Int {
        var acc = 0L
        for (limb in a) acc = acc or limb
        // (acc - 1) >>> 63 is 1 iff acc == 0 (since acc in [0, 2^32)).
        return ((acc - 1L) ushr 63).toInt()
    }

    /** out = flag ? a : out, constant-time. flag is 0 or 1. */
    fun cmov(
        out: LongArray,
        a: LongArray,
        flag: Int,
    ) {
        // Only the low bit of flag counts, so flag = 2 acts like 0. mask is all ones for 1 and
        // zero for 0.
        val mask = -(flag and 1).toLong()
        for (i in 0 until LIMBS) out[i] = (a[i] and mask) or (out[i] and mask.inv())
    }

    /** Loads a 32-byte big-endian field element at [offset] into eight 32-bit limbs. */
    fun fromBytes(
        bytes: ByteArray,
        offset: Int,
    ): LongArray {
        val out = LongArray(LIMBS)
        for (i in 0 until LIMBS) {
            // For i = 0, bytes offset+28..offset+31 fill the least-significant limb. The caller
            // must supply 32 bytes from offset. No reduction mod p or Montgomery conversion
            // happens here.
            val o = offset + 28 - 4 * i // limb 7 is most significant (big-endian)
            out[i] =
                (bytes[o].toUnsignedLong() shl 24) or
                (bytes[o + 1].toUnsignedLong() shl 16) or
                (bytes[o + 2].toUnsignedLong() shl 8) or
                bytes[o + 3].toUnsignedLong()
        }
        return out
    }

    /** Stores a field element (eight 32-bit limbs, reduced) as big-endian into bytes[offset..offset+32). */
    fun toBytes(
        a: LongArray,
        out: ByteArray,
        offset: Int,
    ) {
        for (i in 0 until LIMBS) {
            val o = offset + 28 - 4 * i
            // toByte keeps the low 8 bits of each shifted value, which produces the big-endian
            // bytes of the limb.
            out[o] = (a[i] ushr 24).toByte()
            out[o + 1] = (a[i] ushr 16).toByte()
            out[o + 2] = (a[i] ushr 8).toByte()
            out[o + 3] = a[i].toByte()
        }
    }
}
