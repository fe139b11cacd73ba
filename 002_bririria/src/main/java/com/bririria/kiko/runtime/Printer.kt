/*
 * Printer draws text by plotting font glyph pixels through graphics.pset. printAtCursor adds a
 * cursor kept in RAM and scrolls the screen bytes in place when the cursor has passed the last
 * full line.
 */
package com.bririria.kiko.runtime

/** Text on the screen in the console's [Font]: 4 pixels a character, 6 a line. */
class Printer(private val ram: Ram, private val graphics: Graphics, private val audio: Audio) {
    /** Draws [text] at x, y in colour [c] (world coordinates); returns the x after its last line. */
    fun printNow(text: String, x: Int, y: Int, c: Int): Int {
        var cx = x
        var cy = y
        for (ch in text) {
            if (ch == '\n') {
                cx = x
                cy += 6
                continue
            }
            val g = Font.glyph(ch.code and 0xFF)
            if (g != null) {
                // Bit of the glyph's leftmost column; for width 3 it is 0b100, and column 2 tests
                // 0b001.
                val top = 1 shl (g.width - 1)
                for (row in 0 until 5) for (col in 0 until g.width) {
                    if (g.rows[row] and (top shr col) != 0) graphics.pset(cx + col, cy + row, c)
                }
            }
            // Codes from 0x80 up advance two cells, even when no glyph is found.
            cx += if (ch.code >= 0x80) 8 else 4
        }
        return cx
    }

    /** `print` at the cursor: the cursor moves to the next line, the screen scrolls up at the bottom. */
    fun printAtCursor(text: String, c: Int): Int {
        var y = ram.get(Addr.CURSOR_Y)
        // A line at y 122 ends at 127, the last pixel row, so a greater y would run off the
        // screen.
        if (y > 122) {
            // Scroll the screen up by one line.
            for (a in Addr.SCREEN until Addr.SCREEN + 0x2000 - 6 * 64) ram.set(a, ram.get(a + 6 * 64))
            for (a in Addr.SCREEN + 0x2000 - 6 * 64 until Addr.SCREEN + 0x2000) ram.set(a, 0)
            y = 122
        }
        val x = ram.get(Addr.CURSOR_X)
        val end = printNow(text, x, y, c)
        // Moves down one line plus one per newline, so "a\nb" at y 10 leaves the cursor at 22.
        ram.set(Addr.CURSOR_Y, y + 6 * (text.count { it == '\n' } + 1))
        return end
    }
}
