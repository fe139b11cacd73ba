/*
 * Turns cartridge bytes into a Cart holding a ROM_SIZE image and the Lua source. load takes the
 * PNG path when the PNG check matches and otherwise decodes the bytes as text. The PNG path
 * unpacks DATA_SIZE bytes from the pixels and splits them into ROM and code. The text path starts
 * from a zeroed ROM and fills it from the hex rows of the gfx, map, gff, music and sfx sections.
 */
package com.bririria.kiko.cart

import com.bririria.kiko.png.PngDecoder

/**
 * Reads a cartridge: a PNG whose pixels carry the cart in the low two bits of each channel, or
 * the text form (`pico-8 cartridge` header, then `__lua__`, `__gfx__`, `__gff__`, `__map__`,
 * `__sfx__` and `__music__` sections).
 */
object CartLoader {
    /**
     * The text path fills this layout: gfx below 0x2000, map 0x2000 to 0x3000, gff 0x3000 to
     * 0x3100, music 0x3100 to 0x3200, and sfx 0x3200 up to ROM_SIZE.
     */
    const val ROM_SIZE = 0x4300
    /**
     * 160 × 205 = 32800 pixels, enough for the DATA_SIZE (32768) bytes unpacked below.
     */
    private const val PNG_WIDTH = 160
    private const val PNG_HEIGHT = 205
    private const val DATA_SIZE = 0x8000

    fun load(bytes: ByteArray): Cart = if (PngDecoder.isPng(bytes)) fromPng(bytes) else fromText(bytes.decodeToString())

    private fun fromPng(bytes: ByteArray): Cart {
        val image = try {
            PngDecoder.decode(bytes)
        } catch (e: PngDecoder.Unsupported) {
            throw CartFormatException("unreadable PNG: ${e.message}")
        }
        if (image.width != PNG_WIDTH || image.height != PNG_HEIGHT) {
            throw CartFormatException("a ${image.width}x${image.height} picture is no cartridge")
        }
        // Each byte is spread over one pixel: alpha, red, green and blue give two bits each,
        // highest first.
        val data = ByteArray(DATA_SIZE) { i ->
            val p = image.argb[i]
            (((p ushr 24 and 3) shl 6) or ((p shr 16 and 3) shl 4) or ((p shr 8 and 3) shl 2) or (p and 3)).toByte()
        }
        // Everything past the ROM, 0x3D00 bytes, is the code area.
        val code = data.copyOfRange(ROM_SIZE, DATA_SIZE)
        if (code.startsWith(":c:\u0000") || code.startsWith("\u0000pxa")) {
            throw CartFormatException("compressed code is not supported")
        }
        // The code ends at its first zero byte, or fills the whole area when there is none. Each
        // byte becomes the char of the same value, so console characters above 127 pass through as
        // they are, with no P8scii mapping as on the text path.
        val end = code.indexOf(0).let { if (it < 0) code.size else it }
        return Cart(data.copyOf(ROM_SIZE), String(CharArray(end) { (code[it].toInt() and 0xFF).toChar() }))
    }

    private fun ByteArray.startsWith(s: String) = s.indices.all { it < size && this[it].toInt() and 0xFF == s[it].code }

    private fun fromText(text: String): Cart {
        // Dropping carriage returns makes CRLF files split into the same lines as LF files.
        val lines = text.replace("\r", "").split('\n')
        if (!lines.first().startsWith("pico-8 cartridge")) throw CartFormatException("not a cartridge")
        val sections = HashMap<String, MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines.drop(1)) {
            val name = Regex("^__([a-z0-9]+)__$").find(line.trim())?.groupValues?.get(1)
            // A header line such as __gfx__ switches the current section. Lines before the first
            // header are dropped, and a repeated header appends to the earlier section's lines.
            if (name != null) current = sections.getOrPut(name) { mutableListOf() } else current?.add(line)
        }
        val rom = ByteArray(ROM_SIZE)
        sections["gfx"]?.forEachIndexed { y, row ->
            // One hex digit a pixel; the left pixel of a byte is its low nibble.
            for (x in 0 until minOf(row.length, 128)) {
                val c = hex(row[x])
                // Two pixels share a byte and a row is 64 bytes, so 128 rows fill 0x2000 bytes and
                // later rows are skipped. A row starting "1a" stores 0xA1 in that row's first
                // byte.
                val a = y * 64 + x / 2
                if (a < 0x2000) rom[a] = (if (x % 2 == 0) (rom[a].toInt() and 0xF0) or c else (rom[a].toInt() and 0x0F) or (c shl 4)).toByte()
            }
        }
        // gff rows are 128 bytes from 0x3000; the limit stops writing at 0x3100, so only two rows
        // land.
        hexRows(sections["gff"], 0x3000, 128, 0x3100, rom)
        // map rows are 128 bytes from 0x2000; the limit keeps 32 rows, so they never reach the gff
        // bytes.
        hexRows(sections["map"], 0x2000, 128, 0x3000, rom)
        // Only the first 64 sfx rows are read. A row shorter than 168 digits (8 header digits plus
        // 32 notes of 5) is skipped, and its bytes stay zero.
        sections["sfx"]?.take(64)?.forEachIndexed { n, row ->
            if (row.length < 168) return@forEachIndexed
            // Each sfx takes 68 bytes, 32 two-byte notes followed by 4 header bytes. Sixty-four of
            // them end exactly at ROM_SIZE.
            val base = 0x3200 + n * 68
            for (note in 0 until 32) {
                val o = 8 + note * 5
                val pitch = byte(row, o)
                val wave = hex(row[o + 2])
                // A note packs into 16 bits, stored low byte first. The two-digit pitch goes in
                // bits 0–5, the third digit in bits 6–8, the fourth in 9–11 and the fifth in
                // 12–14, and bit 15 is set when the third digit is 8 or more. Digits 0c 5 3 0 give
                // 12 | 5 shl 6 | 3 shl 9 = 0x074C.
                val v = (pitch and 63) or ((wave and 7) shl 6) or ((hex(row[o + 3]) and 7) shl 9) or
                    ((hex(row[o + 4]) and 7) shl 12) or (if (wave >= 8) 0x8000 else 0)
                rom[base + note * 2] = v.toByte()
                rom[base + note * 2 + 1] = (v shr 8).toByte()
            }
            // The first eight hex digits of the row become the four bytes after the notes.
            for (k in 0 until 4) rom[base + 64 + k] = byte(row, k * 2).toByte()
        }
        sections["music"]?.take(64)?.forEachIndexed { n, row ->
            val parts = row.trim().split(' ')
            if (parts.size < 2 || parts[1].length < 8) return@forEachIndexed
            // A flags field that is not hex reads as 0. With flags 01 and channel digits 41424344,
            // the first byte becomes 0xC1 and the others stay 0x42, 0x43 and 0x44.
            val flags = parts[0].toIntOrNull(16) ?: 0
            // The pattern's flags (loop start, loop end, stop) ride in bit 7 of its channel bytes.
            for (ch in 0 until 4) rom[0x3100 + n * 4 + ch] = (byte(parts[1], ch * 2) or ((flags shr ch and 1) shl 7)).toByte()
        }
        // A cart without a lua section gets empty code.
        return Cart(rom, P8scii.fromUnicode(sections["lua"]?.joinToString("\n") ?: ""))
    }

    /**
     * Writes up to bytesPerRow bytes per row, two hex digits each, at base + row * bytesPerRow.
     * Any address at or past limit is skipped, and an odd trailing digit is ignored.
     */
    private fun hexRows(rows: List<String>?, base: Int, bytesPerRow: Int, limit: Int, rom: ByteArray) {
        rows?.forEachIndexed { r, row ->
            for (i in 0 until minOf(row.length / 2, bytesPerRow)) {
                val a = base + r * bytesPerRow + i
                if (a < limit) rom[a] = byte(row, i * 2).toByte()
            }
        }
    }

    /**
     * A character that is not a hex digit reads as 0 instead of failing.
     */
    private fun hex(c: Char): Int = Character.digit(c, 16).coerceAtLeast(0)

    private fun byte(s: String, at: Int): Int = hex(s[at]) * 16 + hex(s[at + 1])
}
