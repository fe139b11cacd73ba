package com.bririria.crypto.ec

/**
 * A NIST P-256 (secp256r1) curve point in homogeneous projective coordinates
 * (`x = X/Z`, `y = Y/Z`).
 *
 * Provides the group operation, doubling, a fixed-window scalar multiplication
 * and a generator-comb fast path.
 */
@Suppress("ktlint", "detekt")
class P256Point(
    val x: LongArray = P256Field.zero(),
    val y: LongArray = P256Field.ONE.copyOf(),
    val z: LongArray = P256Field.zero(), // default = identity (0 : 1 : 0)
) {
    fun copyFrom(other: P256Point) {
        other.x.copyInto(x)
        other.y.copyInto(y)
        other.z.copyInto(z)
    }

    fun wipe() {
        x.fill(0)
        y.fill(0)
        z.fill(0)
    }

    /** Conditional move of [other] into this point, selected by [flag]. */
    fun cmov(
        other: P256Point,
        flag: Int,
    ) {
        P256Field.cmov(x, other.x, flag)
        P256Field.cmov(y, other.y, flag)
        P256Field.cmov(z, other.z, flag)
    }

    companion object {
        // Curve coefficient b, in P256Field's limb representation.
        private val B = longArrayOf(700759519L, 3634159458L, 2021929104L, 2901411277L, 4146147030L, 3852607659L, 75974708L, 3694134813L)

        // Generator coordinates, in P256Field's limb representation.
        private val GX = longArrayOf(413733948L, 2045194452L, 1609414145L, 1975162364L, 2002920720L, 2046522155L, 2771867078L, 412114806L)

        private val GY = longArrayOf(3465893386L, 3723645783L, 3122259036L, 2336930020L, 3709989669L, 3538454152L, 629693829L, 2238840600L)

        /** Returns a fresh copy of the generator point G. */
        fun generator(): P256Point = P256Point(GX.copyOf(), GY.copyOf(), P256Field.ONE.copyOf())

        /** out = p + q in projective coordinates (a = -3). */
        fun add(
            out: P256Point,
            p: P256Point,
            q: P256Point,
        ) {
            val t0 = LongArray(8)
            val t1 = LongArray(8)
            val t2 = LongArray(8)
            val t3 = LongArray(8)
            val t4 = LongArray(8)
            val x3 = LongArray(8)
            val y3 = LongArray(8)
            val z3 = LongArray(8)

            P256Field.mul(t0, p.x, q.x) // t0 = X1*X2
            P256Field.mul(t1, p.y, q.y) // t1 = Y1*Y2
            P256Field.mul(t2, p.z, q.z) // t2 = Z1*Z2
            P256Field.add(t3, p.x, p.y) // t3 = X1+Y1
            P256Field.add(t4, q.x, q.y) // t4 = X2+Y2
            P256Field.mul(t3, t3, t4) // t3 *= t4
            P256Field.add(t4, t0, t1) // t4 = t0+t1
            P256Field.sub(t3, t3, t4) // t3 -= t4
            P256Field.add(t4, p.y, p.z) // t4 = Y1+Z1
            P256Field.add(x3, q.y, q.z) // x3 = Y2+Z2
            P256Field.mul(t4, t4, x3) // t4 *= x3
            P256Field.add(x3, t1, t2) // x3 = t1+t2
            P256Field.sub(t4, t4, x3) // t4 -= x3
            P256Field.add(x3, p.x, p.z) // x3 = X1+Z1
            P256Field.add(y3, q.x, q.z) // y3 = X2+Z2
            P256Field.mul(x3, x3, y3) // x3 *= y3
            P256Field.add(y3, t0, t2) // y3 = t0+t2
            P256Field.sub(y3, x3, y3) // y3 = x3-y3
            P256Field.mul(z3, B, t2) // z3 = b*t2
            P256Field.sub(x3, y3, z3) // x3 = y3-z3
            P256Field.add(z3, x3, x3) // z3 = 2x3
            P256Field.add(x3, x3, z3) // x3 = 3x3
            P256Field.sub(z3, t1, x3) // z3 = t1-x3
            P256Field.add(x3, t1, x3) // x3 = t1+x3
            P256Field.mul(y3, B, y3) // y3 = b*y3
            P256Field.add(t1, t2, t2) // t1 = 2t2
            P256Field.add(t2, t1, t2) // t2 = 3t2
            P256Field.sub(y3, y3, t2) // y3 -= t2  (a*t2 = -3*t2)
            P256Field.sub(y3, y3, t0) // y3 -= t0
            P256Field.add(t1, y3, y3) // t1 = 2y3
            P256Field.add(y3, t1, y3) // y3 = 3y3
            P256Field.add(t1, t0, t0) // t1 = 2t0
            P256Field.add(t0, t1, t0) // t0 = 3t0
            P256Field.sub(t0, t0, t2) // t0 -= t2
            P256Field.mul(t1, t4, y3) // t1 = t4*y3
            P256Field.mul(t2, t0, y3) // t2 = t0*y3
            P256Field.mul(y3, x3, z3) // y3 = x3*z3
            P256Field.add(y3, y3, t2) // y3 = y3+t2
            P256Field.mul(x3, t3, x3) // x3 = t3*x3
            P256Field.sub(x3, x3, t1) // x3 = x3-t1
            P256Field.mul(z3, t4, z3) // z3 = t4*z3
            P256Field.mul(t1, t3, t0) // t1 = t3*t0
            P256Field.add(z3, z3, t1) // z3 = z3+t1

            // The results are built in temporaries and copied at the end, so out may be the same
            // object as p or q, as in add(q, q, t).
            x3.copyInto(out.x)
            y3.copyInto(out.y)
            z3.copyInto(out.z)
            wipe(t0, t1, t2, t3, t4, x3, y3, z3)
        }

        /** out = 2 * p in projective coordinates. */
        fun double_(
            out: P256Point,
            p: P256Point,
        ) {
            val t0 = LongArray(8)
            val t1 = LongArray(8)
            val t2 = LongArray(8)
            val t3 = LongArray(8)
            val x3 = LongArray(8)
            val y3 = LongArray(8)
            val z3 = LongArray(8)

            P256Field.sqr(t0, p.x) // t0 = X^2
            P256Field.sqr(t1, p.y) // t1 = Y^2
            P256Field.sqr(t2, p.z) // t2 = Z^2
            P256Field.mul(t3, p.x, p.y) // t3 = X*Y
            P256Field.add(t3, t3, t3) // t3 = 2t3
            P256Field.mul(z3, p.x, p.z) // z3 = X*Z
            P256Field.add(z3, z3, z3) // z3 = 2z3
            P256Field.mul(y3, B, t2) // y3 = b*t2
            P256Field.sub(y3, y3, z3) // y3 = y3-z3
            P256Field.add(x3, y3, y3) // x3 = 2y3
            P256Field.add(y3, x3, y3) // y3 = 3y3
            P256Field.sub(x3, t1, y3) // x3 = t1-y3
            P256Field.add(y3, t1, y3) // y3 = t1+y3
            P256Field.mul(y3, x3, y3) // y3 = x3*y3
            P256Field.mul(x3, x3, t3) // x3 = x3*t3
            P256Field.add(t3, t2, t2) // t3 = 2t2
            P256Field.add(t2, t2, t3) // t2 = 3t2
            P256Field.mul(z3, B, z3) // z3 = b*z3
            P256Field.sub(z3, z3, t2) // z3 = z3-t2
            P256Field.sub(z3, z3, t0) // z3 = z3-t0
            P256Field.add(t3, z3, z3) // t3 = 2z3
            P256Field.add(z3, z3, t3) // z3 = 3z3
            P256Field.add(t3, t0, t0) // t3 = 2t0
            P256Field.add(t0, t3, t0) // t0 = 3t0
            P256Field.sub(t0, t0, t2) // t0 = t0-t2
            P256Field.mul(t0, t0, z3) // t0 = t0*z3
            P256Field.add(y3, y3, t0) // y3 = y3+t0
            P256Field.mul(t0, p.y, p.z) // t0 = Y*Z
            P256Field.add(t0, t0, t0) // t0 = 2t0
            P256Field.mul(z3, t0, z3) // z3 = t0*z3
            P256Field.sub(x3, x3, z3) // x3 = x3-z3
            P256Field.mul(z3, t0, t1) // z3 = t0*t1
            P256Field.add(z3, z3, z3) // z3 = 2z3
            P256Field.add(z3, z3, z3) // z3 = 4z3

            x3.copyInto(out.x)
            y3.copyInto(out.y)
            z3.copyInto(out.z)
            wipe(t0, t1, t2, t3, x3, y3, z3)
        }

        private fun wipe(vararg temporaries: LongArray) {
            for (t in temporaries) t.fill(0)
        }

        /** out = k * p for a big-endian scalar, 4-bit fixed windows. */
        fun scalarMult(
            k: ByteArray,
            p: P256Point,
        ): P256Point {
            val table = Array(16) { P256Point() }
            // table[i] = i*p
            table[1].copyFrom(p)
            // table[2] is computed as p + p through add, and table[0] stays the identity, so add
            // must handle equal inputs and the identity without a special case.
            for (i in 2 until 16) add(table[i], table[i - 1], p)

            val q = P256Point() // identity (0:1:0)
            val t = P256Point()
            // Scalar bytes are read most significant first, four doublings per nibble, so a
            // 32-byte k takes 64 windows.
            for (byteIndex in k.indices) {
                for (nibbleShift in intArrayOf(4, 0)) {
                    // toInt sign-extends negative bytes, but the shift and mask keep only the
                    // nibble; 0xA3 gives 10 at shift 4, then 3 at shift 0.
                    val nibble = (k[byteIndex].toInt() ushr nibbleShift) and 0x0F
                    double_(q, q)
                    double_(q, q)
                    double_(q, q)
                    double_(q, q)
                    // table lookup by scanning every entry, index = nibble
                    t.copyFrom(table[0])
                    // equal gives 1 only where i matches nibble, so every entry is read whatever k
                    // is; for nibble 0, t keeps the identity from table[0].
                    for (i in 1 until 16) t.cmov(table[i], equal(i, nibble))
                    add(q, q, t)
                }
            }
            // t last held an entry picked by a digit of k, and the table holds multiples of p.
            t.wipe()
            table.forEach { it.wipe() }
            return q
        }

        // Precomputed table for the fixed-base (generator) fast path, built lazily.
        // The 256 scalar bits are split into 4 columns of 64; teeth[w] = 2^(64*w) * G.
        // table[d] for a 4-bit selector d holds the sum of the teeth whose bit is set,
        // so each of the 64 iterations adds a single table entry.
        private val GENERATOR_COMB: Array<P256Point> by lazy {
            // teeth[0] is G, and each later tooth is the previous one doubled 64 times, giving
            // 2^(64*w) * G.
            val teeth = Array(4) { generator() }
            for (w in 1 until 4) {
                teeth[w].copyFrom(teeth[w - 1])
                repeat(64) { double_(teeth[w], teeth[w]) }
            }
            Array(16) { P256Point() }.also { table ->
                for (d in 1 until 16) {
                    // top is the highest set bit of d, and d with that bit cleared is a smaller
                    // index that is already filled. For d = 13 (0b1101), top = 3, so table[13] =
                    // table[5] + teeth[3]. For d = 1, this is table[0] + teeth[0] = G.
                    val top = 31 - d.countLeadingZeroBits()
                    add(table[d], table[d xor (1 shl top)], teeth[top])
                }
            }
        }

        /**
         * out = k * G (the generator), using the precomputed comb. Loop counts never
         * depend on k; table entries are selected with the same full scan as [scalarMult].
         */
        fun generatorMult(k: ByteArray): P256Point {
            val table = GENERATOR_COMB
            val q = P256Point() // identity (0:1:0)
            val t = P256Point()
            for (j in 63 downTo 0) {
                double_(q, q)
                // Selector bit w comes from bit j + 64w of k. bit reads k[31 - i/8], so k needs at
                // least 32 bytes; shorter arrays throw, and bytes past index 31 are never read.
                val d =
                    bit(k, j) or
                        (bit(k, j + 64) shl 1) or
                        (bit(k, j + 128) shl 2) or
                        (bit(k, j + 192) shl 3)
                t.copyFrom(table[0])
                // equal is ((a xor b) - 1) ushr 31. A zero xor becomes -1 and yields 1, while any
                // xor in 1..15 stays non-negative and yields 0.
                for (i in 1 until 16) t.cmov(table[i], equal(i, d))
                add(q, q, t)
            }
            t.wipe()
            // The table is the shared lazy cache, so only the scratch point is wiped here.
            return q
        }

        // Bit `i` (0 = LSB) of a big-endian 32-byte scalar.
        private fun bit(
            k: ByteArray,
            i: Int,
        ): Int = (k[31 - (i shr 3)].toInt() ushr (i and 7)) and 1

        // 1 if a == b, else 0, without a branch.
        private fun equal(
            a: Int,
            b: Int,
        ): Int = ((a xor b) - 1) ushr 31

        /** True if affine (x, y) satisfies y^2 = x^3 - 3x + b (P-256). */
        fun isOnCurve(
            x: LongArray,
            y: LongArray,
        ): Boolean {
            // y^2 == x^3 - 3x + b
            val lhs = LongArray(8)
            val rhs = LongArray(8)
            P256Field.sqr(rhs, x)
            P256Field.mul(rhs, rhs, x)
            // With a = -3, the curve term is -3x, built as x + x + x and then subtracted.
            val threeX = LongArray(8)
            P256Field.add(threeX, x, x)
            P256Field.add(threeX, threeX, x)
            P256Field.sub(rhs, rhs, threeX)
            P256Field.add(rhs, rhs, B)
            P256Field.sqr(lhs, y)
            // The limb arrays are compared directly, so the result is only correct if sqr, mul,
            // add and sub leave each field value in one canonical form.
            return lhs.contentEquals(rhs)
        }
    }
}
