/*
 * Provides the arithmetic, shifts, literal parsing and printing for the interpreter's Int numbers.
 * Each operation works on the raw bits and uses Long where an intermediate value needs more room.
 */
package com.bririria.kiko.lua

/**
 * 16.16 fixed-point numbers, the only number type of the dialect: an Int whose high 16 bits are
 * the signed whole part and whose low 16 bits the fraction. Overflow wraps.
 */
object Fix {
    const val ONE = 0x10000

    fun fromInt(i: Int): Int = i shl 16

    /** The whole part, rounded down: -1.5 gives -2. */
    fun toInt(x: Int): Int = x shr 16

    /**
     * Rounds to the nearest 1/65536 and clamps values out of range; NaN becomes 0. For example,
     * 1.5 gives 98304.
     */
    fun fromDouble(d: Double): Int =
        if (d.isNaN()) 0 else Math.round(d * ONE).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    fun toDouble(x: Int): Double = x / ONE.toDouble()

    /**
     * The 64-bit product carries 32 fraction bits, and shifting right by 16 restores the scale. 2
     * × 1.5 gives 0x20000 × 0x18000 shr 16 = 0x30000, which is 3.
     */
    fun mul(x: Int, y: Int): Int = ((x.toLong() * y) shr 16).toInt()

    /** Division by zero gives the largest number of the dividend's sign. */
    fun div(x: Int, y: Int): Int {
        if (y == 0) return if (x < 0) -Int.MAX_VALUE else Int.MAX_VALUE
        // Pre-shifting the dividend keeps 16 fraction bits in the quotient. 1 / 3 gives 0x5555.
        return ((x.toLong() shl 16) / y).toInt()
    }

    /** Floored modulo: the result takes the divisor's sign, so -1 % 5 is 4. */
    fun mod(x: Int, y: Int): Int {
        if (y == 0) return 0
        val r = x % y
        // r and y have opposite signs exactly when their xor is negative.
        return if (r != 0 && (r xor y) < 0) r + y else r
    }

    /** Floor division: the whole quotient rounded down. */
    fun idiv(x: Int, y: Int): Int {
        if (y == 0) return div(x, y)
        // Both raw values share the scale, so their floored quotient is already the whole result.
        // -3.5 \ 1 gives floorDiv(-229376, 65536) = -4.
        return fromInt(Math.floorDiv(x.toLong(), y.toLong()).toInt())
    }

    fun pow(x: Int, y: Int): Int = fromDouble(Math.pow(toDouble(x), toDouble(y)))

    /**
     * Shift counts use only the whole part, so 2.9 shifts by 2.
     */
    private fun places(y: Int): Int = toInt(y)

    /**
     * A negative count shifts the other way. shl and lshr by 32 or more give 0, while shr caps the
     * count at 31 and so fills with the sign bit.
     */
    fun shl(x: Int, y: Int): Int = places(y).let { n -> if (n < 0) shr(x, fromInt(-n)) else if (n >= 32) 0 else x shl n }

    fun shr(x: Int, y: Int): Int = places(y).let { n -> if (n < 0) shl(x, fromInt(-n)) else x shr minOf(n, 31) }

    fun lshr(x: Int, y: Int): Int = places(y).let { n -> if (n < 0) shl(x, fromInt(-n)) else if (n >= 32) 0 else x ushr n }

    /**
     * Rotations use the count modulo 32.
     */
    fun rotl(x: Int, y: Int): Int = Integer.rotateLeft(x, places(y) and 31)

    fun rotr(x: Int, y: Int): Int = Integer.rotateRight(x, places(y) and 31)

    /**
     * Reads a number literal: decimal (`12`, `-3.25`, `.5`), hex (`0x1f.8`) or binary (`0b101.1`),
     * or null when [s] is none of these.
     */
    fun parse(s: String): Int? {
        if (s.isEmpty()) return null
        // A leading sign is stripped and applied to the parsed rest.
        if (s[0] == '-') return parse(s.substring(1))?.let { -it }
        if (s[0] == '+') return parse(s.substring(1))
        val radix = when {
            s.startsWith("0x", true) -> 16
            s.startsWith("0b", true) -> 2
            else -> 10
        }
        if (radix == 10) {
            if (!s.all { it.isDigit() || it == '.' } || s.count { it == '.' } > 1 || s == ".") return null
            // Whole numbers past 32767 wrap: 32768 reads as -32768 and 65535 as -1.
            return Math.round(s.toDouble() * ONE).toInt()
        }
        val body = s.substring(2)
        val whole = body.substringBefore('.')
        val frac = body.substringAfter('.', "")
        if (whole.isEmpty() && frac.isEmpty()) return null
        var bits = 0L
        // Hex and binary digits build the exact bits. 0x1f.8 is 31 shl 16 plus 8 × 4096, which is
        // 31.5; 0b101.1 is 5.5.
        for (c in whole) bits = bits * radix + (Character.digit(c, radix).takeIf { it >= 0 } ?: return null)
        var scale = 1L shl 16
        var fracBits = 0L
        for (c in frac) {
            val d = Character.digit(c, radix).takeIf { it >= 0 } ?: return null
            // Each fraction digit is worth scale / radix. Once scale reaches 0, after four hex or
            // sixteen binary digits, further digits add nothing.
            scale /= radix
            fracBits += d * scale
        }
        return ((bits shl 16) + fracBits).toInt()
    }

    /**
     * Prints up to four decimals, rounded, with trailing zeros dropped: 1/3 prints "0.3333",
     * 0.5 prints "0.5" and 2 prints "2".
     */
    fun toStr(x: Int): String {
        val neg = x < 0
        // Taking abs on a Long lets Int.MIN_VALUE print as -32768.
        val a = Math.abs(x.toLong())
        var whole = a shr 16
        // Converts the fraction to four decimals, rounding half up. The raw value 0x5555 gives
        // 3333. A fraction of 0xFFFF rounds to 10000 and carries into the whole part.
        var dec = ((a and 0xFFFF) * 10000 + 32768) shr 16
        if (dec >= 10000) { whole++; dec -= 10000 }
        val sb = StringBuilder()
        // No minus sign is printed when the value rounds to zero, so raw -1 prints "0".
        if (neg && (whole != 0L || dec != 0L)) sb.append('-')
        sb.append(whole)
        if (dec != 0L) sb.append('.').append(dec.toString().padStart(4, '0').trimEnd('0'))
        return sb.toString()
    }

    /** Hex form of the raw bits, as `0x0001.8000`. */
    fun toHex(x: Int): String = "0x%04x.%04x".format(x ushr 16, x and 0xFFFF)
}
