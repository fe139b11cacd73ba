/*
 * Decodes a whole PNG file in one call: decode walks the chunks, gathering size and color type
 * from IHDR, a palette from PLTE and the IDAT payloads in order. It then joins and inflates those
 * payloads, has unfilter rebuild the scanline bytes, and packs each pixel into an ARGB int by
 * color type.
 */
package com.bririria.kiko.png

import kotlin.math.abs

/**
 * Minimal PNG decoder: 8-bit non-interlaced RGB / RGBA / gray / gray+alpha / indexed.
 * Walks the chunk list (IHDR, PLTE, IDAT, IEND; other chunks are skipped), inflates
 * the concatenated image data, unfilters the scanlines, and hands back ARGB pixels.
 * Interlacing, other bit depths and other color types throw [Unsupported].
 */
object PngDecoder {
    private val SIGNATURE = intArrayOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * Bytes are masked with 0xFF because Kotlin bytes are signed; input shorter than 8 bytes is
     * never a PNG.
     */
    fun isPng(bytes: ByteArray): Boolean =
        bytes.size >= 8 && SIGNATURE.indices.all { bytes[it].toInt() and 0xFF == SIGNATURE[it] }

    class Unsupported(message: String) : Exception(message)

    class Image(val width: Int, val height: Int, val argb: IntArray)

    /** Decodes [bytes] (whole file) to ARGB pixels. */
    fun decode(bytes: ByteArray): Image {
        if (!isPng(bytes)) throw Unsupported("not a PNG")
        var width = 0
        var height = 0
        var colorType = -1
        var palette = IntArray(0)
        val idat = ArrayList<ByteArray>()
        var pos = 8
        /**
         * Stops at IEND or when fewer than 8 bytes remain for a chunk header, so a file without
         * IEND still decodes from the chunks seen.
         */
        loop@ while (pos + 8 <= bytes.size) {
            val length = int32(bytes, pos)
            val type = bytes.decodeToString(pos + 4, pos + 8)
            val dataStart = pos + 8
            // Lengths of 2^31 or more read as negative through int32 and are refused here.
            if (length < 0 || length > bytes.size - dataStart) throw Unsupported("truncated chunk $type")
            when (type) {
                "IHDR" -> {
                    width = int32(bytes, dataStart)
                    height = int32(bytes, dataStart + 4)
                    val bitDepth = bytes[dataStart + 8].toInt()
                    colorType = bytes[dataStart + 9].toInt()
                    val interlace = bytes[dataStart + 12].toInt()
                    if (bitDepth != 8) throw Unsupported("bit depth $bitDepth")
                    if (interlace != 0) throw Unsupported("interlaced")
                    if (colorType !in intArrayOf(0, 2, 3, 4, 6)) throw Unsupported("color type $colorType")
                }
                "PLTE" -> palette = IntArray(length / 3) { i ->
                    val o = dataStart + i * 3
                    (0xFF shl 24) or
                        ((bytes[o].toInt() and 0xFF) shl 16) or
                        ((bytes[o + 1].toInt() and 0xFF) shl 8) or
                        (bytes[o + 2].toInt() and 0xFF)
                }
                "IDAT" -> idat.add(bytes.copyOfRange(dataStart, dataStart + length))
                "IEND" -> break@loop
                else -> Unit // ancillary (tEXt, sRGB, bKGD, …): skipped
            }
            // Skips the 4 CRC bytes that follow the chunk data.
            pos = dataStart + length + 4 // length + CRC
        }
        /**
         * Also refuses a file with no IHDR, since width and height then stay 0.
         */
        if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
            throw Unsupported("size ${width}x$height")
        }

        val compressed = ByteArray(idat.sumOf { it.size })
        var at = 0
        for (chunk in idat) {
            chunk.copyInto(compressed, at)
            at += chunk.size
        }
        /**
         * For example RGB at width 100 gives stride 300, and each raw row is 301 bytes with its
         * leading filter byte.
         */
        val bpp = when (colorType) { 0, 3 -> 1; 2 -> 3; 4 -> 2; else -> 4 } // bytes per pixel
        val stride = width * bpp
        val raw = Inflate.zlib(compressed, height * (stride + 1))
        /**
         * Guarantees unfilter never reads past the end of raw.
         */
        if (raw.size < height * (stride + 1)) throw Unsupported("image data too short")
        val pixels = unfilter(raw, width, height, bpp)

        val out = IntArray(width * height)
        for (i in out.indices) {
            val o = i * bpp
            out[i] = when (colorType) {
                0 -> (0xFF shl 24) or (pixels[o].px shl 16) or (pixels[o].px shl 8) or pixels[o].px // gray
                2 -> (0xFF shl 24) or (pixels[o].px shl 16) or (pixels[o + 1].px shl 8) or pixels[o + 2].px
                3 -> {
                    val idx = pixels[o].px
                    // A missing palette or an out-of-range index yields 0, fully transparent
                    // black.
                    if (idx in palette.indices) palette[idx] else 0
                }
                // Gray plus alpha: the gray byte fills red, green and blue, and the next byte
                // becomes alpha.
                4 -> (pixels[o + 1].px shl 24) or (pixels[o].px shl 16) or (pixels[o].px shl 8) or pixels[o].px
                else -> (pixels[o + 3].px shl 24) or (pixels[o].px shl 16) or (pixels[o + 1].px shl 8) or pixels[o + 2].px
            }
        }
        return Image(width, height, out)
    }

    private fun unfilter(raw: ByteArray, width: Int, height: Int, bpp: Int): ByteArray {
        val stride = width * bpp
        val out = ByteArray(stride * height)
        for (y in 0 until height) {
            // Each raw row starts with its filter type; an unknown type throws as soon as that
            // row's first byte is processed.
            val filter = raw[y * (stride + 1)].toInt()
            val src = y * (stride + 1) + 1
            val row = y * stride
            val prev = row - stride
            for (x in 0 until stride) {
                val v = raw[src + x].px
                // a, b and c are the left, upper and upper-left bytes of the already unfiltered
                // output, bpp bytes apart horizontally; neighbors outside the image count as 0,
                // and prev is only read when y > 0.
                val a = if (x >= bpp) out[row + x - bpp].px else 0
                val b = if (y > 0) out[prev + x].px else 0
                val c = if (x >= bpp && y > 0) out[prev + x - bpp].px else 0
                val r = when (filter) {
                    0 -> 0
                    1 -> a
                    2 -> b
                    // Int arithmetic keeps the sum, up to 510, from wrapping before the floor
                    // division.
                    3 -> (a + b) / 2
                    4 -> paeth(a, b, c)
                    else -> throw Unsupported("filter $filter")
                }
                // toByte reduces modulo 256: v 200 plus r 100 gives 300, stored as 44.
                out[row + x] = (v + r).toByte()
            }
        }
        return out
    }

    private fun paeth(a: Int, b: Int, c: Int): Int {
        val p = a + b - c
        val pa = abs(p - a)
        val pb = abs(p - b)
        val pc = abs(p - c)
        // Ties prefer a, then b; for a 10, b 20, c 15, p is 15 and pc is 0, so c wins.
        return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
    }

    /**
     * Reads a big-endian value; a top bit of 1 gives a negative Int.
     */
    private fun int32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    private val Byte.px: Int get() = toInt() and 0xFF

    /** Images wider or taller than this are refused. */
    private const val MAX_SIDE = 1024
}
