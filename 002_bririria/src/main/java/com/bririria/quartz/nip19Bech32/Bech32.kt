/*
 * Encodes and decodes bech32 strings. encode regroups bytes into 5-bit values, appends a checksum
 * over the expanded prefix and the data, and maps both to the charset. decode reverses each step
 * and throws IllegalArgumentException on mixed case, bad characters, bad checksums and non-zero
 * padding.
 */
package com.bririria.quartz.nip19Bech32

/**
 * Bech32 (BIP-173) with no length limit, as NIP-19 uses it: a human-readable part, `1`, then the
 * data in 5-bit groups and a 6-character checksum.
 */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Runs the BIP-173 checksum over 5-bit values; a valid string, checksum included, gives 1.
     */
    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GENERATOR[i]
        }
        return chk
    }

    /**
     * Each prefix character contributes its high bits first, then comes a zero separator, then its
     * low five bits, so the checksum covers the prefix.
     */
    private fun hrpExpand(hrp: String): IntArray =
        IntArray(hrp.length * 2 + 1).also { out ->
            hrp.forEachIndexed { i, c ->
                out[i] = c.code ushr 5
                out[i + hrp.length + 1] = c.code and 31
            }
        }

    fun encode(
        hrp: String,
        data: ByteArray,
    ): String {
        val values = convertBits(data.map { it.toInt() and 0xff }, 8, 5, true)
        // Six zeros reserve the checksum's place while it is computed; the xor with 1 then makes
        // the full string's polymod come out as 1.
        val checksumInput = hrpExpand(hrp) + values.toIntArray() + IntArray(6)
        val mod = polymod(checksumInput) xor 1
        val sb = StringBuilder(hrp).append('1')
        values.forEach { sb.append(CHARSET[it]) }
        for (i in 0 until 6) sb.append(CHARSET[(mod ushr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /** Splits [bech] into its human-readable part and data bytes; a bad string or checksum throws. */
    fun decode(bech: String): Pair<String, ByteArray> {
        require(bech == bech.lowercase() || bech == bech.uppercase()) { "mixed case" }
        val text = bech.lowercase()
        // The split is at the last '1', since the prefix may contain '1' but the data charset does
        // not. At least six characters, the checksum's length, must follow it.
        val sep = text.lastIndexOf('1')
        require(sep >= 1 && sep + 7 <= text.length) { "no separator or too short" }
        val hrp = text.substring(0, sep)
        val values =
            text.substring(sep + 1).map { c ->
                CHARSET.indexOf(c).also { require(it >= 0) { "bad character '$c'" } }
            }
        require(polymod(hrpExpand(hrp) + values.toIntArray()) == 1) { "bad checksum" }
        // A 32-byte key is 52 values once the checksum is dropped, which is 260 bits. 256 of them
        // form bytes, and the 4 left over must be zero.
        val bytes = convertBits(values.dropLast(6), 5, 8, false)
        return hrp to ByteArray(bytes.size) { bytes[it].toByte() }
    }

    private fun convertBits(
        data: List<Int>,
        from: Int,
        to: Int,
        pad: Boolean,
    ): List<Int> {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>(data.size * from / to + 1)
        val maxv = (1 shl to) - 1
        for (value in data) {
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) {
                bits -= to
                out.add((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            if (bits > 0) out.add((acc shl (to - bits)) and maxv)
        } else {
            require(bits < from && ((acc shl (to - bits)) and maxv) == 0) { "non-zero padding" }
        }
        return out
    }
}

/** This 32-byte public key as an `npub`. */
fun ByteArray.toNpub(): String = Bech32.encode("npub", this)
