/*
 * Decompresses zlib-wrapped image data for the PNG decoder and turns a format error into the
 * decoder's Unsupported failure.
 */
package com.bririria.kiko.png

import java.util.zip.DataFormatException
import java.util.zip.Inflater

object Inflate {
    /** Inflates a zlib stream, expecting about [expected] bytes; a corrupt stream is refused. */
    fun zlib(data: ByteArray, expected: Int): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            val out = java.io.ByteArrayOutputStream(expected)
            val buf = ByteArray(8192)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // Zero output while the inflater wants more input or a dictionary means a
                // truncated stream, so the loop stops with what it has instead of spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        } catch (e: DataFormatException) {
            throw PngDecoder.Unsupported("corrupt image data")
        } finally {
            // Frees the inflater's native state on every path, including the refused one.
            inflater.end()
        }
    }
}
