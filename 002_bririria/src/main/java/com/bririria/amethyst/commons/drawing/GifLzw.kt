/*
 * Turns palette index bytes into GIF LZW codes with a minimum code size of 8, packing each code
 * least-significant bit first into a ByteSink. Each encode call first wipes the shared table and
 * emits a clear code. It then extends the current prefix greedily, emitting the prefix whenever
 * the extension is unknown, and finishes with the end code.
 */
package com.bririria.amethyst.commons.drawing

/**
 * GIF's variable-width LZW.
 *
 * `table[prefix * 256 + byte] = code + 1` finds any (prefix, byte) pair in one
 * read. Every insert is recorded in [written], so clearing the dictionary only
 * resets the slots that were actually used.
 */
internal class GifLzw {
    private val table = IntArray(4096 * 256)
    private val written = IntArray(MAX_CODES)
    private var writtenCount = 0

    private fun wipe() {
        for (k in 0 until writtenCount) {
            table[written[k]] = 0
        }
        writtenCount = 0
    }

    fun encode(indices: ByteArray): ByteArray {
        wipe()
        val out = ByteSink(indices.size / 2 + 16)
        val minCodeSize = 8
        val clear = 1 shl minCodeSize
        val eoi = clear + 1
        var next = eoi + 1
        var codeSize = minCodeSize + 1
        var bits = 0
        var bitCount = 0

        fun emit(code: Int) {
            // Codes stack above the pending bits, and whole bytes leave low first, so the 9-bit
            // clear code 256 writes 0x00 and keeps one bit pending.
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                out.u8(bits and 0xFF)
                bits = bits ushr 8
                bitCount -= 8
            }
        }

        emit(clear)
        if (indices.isNotEmpty()) {
            var prefix = indices[0].toInt() and 0xFF
            for (i in 1 until indices.size) {
                val k = indices[i].toInt() and 0xFF
                val key = (prefix shl 8) or k
                val found = table[key]
                if (found != 0) {
                    prefix = found - 1
                } else {
                    emit(prefix)
                    // At 4096 codes the new pair is not stored; a clear code resets the dictionary
                    // and the width to 9 bits.
                    if (next == MAX_CODES) {
                        emit(clear)
                        wipe()
                        next = eoi + 1
                        codeSize = minCodeSize + 1
                    } else {
                        // Width grows once next reaches the current limit, so storing code 512
                        // makes every following code 10 bits wide.
                        if (next >= (1 shl codeSize)) codeSize++
                        table[key] = next + 1
                        written[writtenCount++] = key
                        next++
                    }
                    prefix = k
                }
            }
            emit(prefix)
        }
        emit(eoi)
        // The remaining bits go out in one final byte, padded with zeros.
        if (bitCount > 0) out.u8(bits and 0xFF)
        return out.toByteArray()
    }

    private companion object {
        const val MAX_CODES = 4096
    }
}
