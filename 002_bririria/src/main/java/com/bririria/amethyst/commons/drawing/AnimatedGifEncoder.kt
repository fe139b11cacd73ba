package com.bririria.amethyst.commons.drawing

/**
 * Writes a looping GIF89a of [width] × [height] frames, all quantised against one global [palette]
 * and compressed with [GifLzw]. Frames are added in order with [addFrame]; [finish] closes the file
 * and returns its bytes.
 */
class AnimatedGifEncoder(
    private val width: Int,
    private val height: Int,
    private val palette: GifPalette,
) {
    private val out = ByteSink(width * height / 4 + 1024)
    private val lzw = GifLzw()

    init {
        "GIF89a".forEach { out.u8(it.code) }
        u16(width)
        u16(height)
        // A global table of 256 entries (8 bits per primary), background index 0, square pixels.
        out.u8(0xF7)
        out.u8(0)
        out.u8(0)
        for (i in 0 until 768) out.u8(palette.rgb[i].toInt())
        // The NETSCAPE2.0 extension: loop forever.
        out.u8(0x21)
        out.u8(0xFF)
        out.u8(11)
        "NETSCAPE2.0".forEach { out.u8(it.code) }
        out.u8(3)
        out.u8(1)
        u16(0)
        out.u8(0)
    }

    /** Adds one frame of ARGB pixels, shown for [delayCs] hundredths of a second. */
    fun addFrame(
        argb: IntArray,
        delayCs: Int,
    ) {
        // Graphic control: each frame replaces the last (disposal "leave"), no transparency.
        out.u8(0x21)
        out.u8(0xF9)
        out.u8(4)
        out.u8(0x04)
        u16(delayCs)
        out.u8(0)
        out.u8(0)
        // Image descriptor: the whole canvas, no local table, not interlaced.
        out.u8(0x2C)
        u16(0)
        u16(0)
        u16(width)
        u16(height)
        out.u8(0)
        val data = lzw.encode(palette.indicesOf(argb, width))
        out.u8(8) // the LZW minimum code size GifLzw uses
        var at = 0
        while (at < data.size) {
            val n = minOf(255, data.size - at)
            out.u8(n)
            for (i in at until at + n) out.u8(data[i].toInt())
            at += n
        }
        out.u8(0)
    }

    /** Ends the file and returns it. */
    fun finish(): ByteArray {
        out.u8(0x3B)
        return out.toByteArray()
    }

    private fun u16(value: Int) {
        out.u8(value and 0xFF)
        out.u8((value shr 8) and 0xFF)
    }
}
