/*
 * Implements the drawing primitives over console RAM. Every call reads its state (palettes,
 * camera, clip, pen) from RAM, so a cart's pokes change drawing at once. World-coordinate calls
 * end in pset, which removes the camera, then pixel, which clips and applies the draw palette;
 * render later maps screen nibbles through the screen palette to ARGB.
 */
package com.bririria.kiko.runtime

import kotlin.math.abs

/**
 * Drawing into the 128x128 4-bit screen at [Addr.SCREEN], through the draw state kept in RAM:
 * the draw palette (its bit 4 marks a colour transparent for sprites), camera, clip rectangle
 * and pen. The left pixel of each byte is its low nibble.
 */
class Graphics(private val ram: Ram) {
    fun reset() {
        for (c in 0 until 16) {
            ram.set(Addr.DRAW_PAL + c, c)
            ram.set(Addr.SCREEN_PAL + c, c)
        }
        ram.set(Addr.DRAW_PAL, 0x10) // colour 0 is transparent
        clip(0, 0, 128, 128)
        ram.set(Addr.PEN, 6)
        ram.set(Addr.CURSOR_X, 0)
        ram.set(Addr.CURSOR_Y, 0)
        camera(0, 0)
        ram.poke2(Addr.FILL_PATTERN, 0)
    }

    fun camera(x: Int, y: Int) {
        ram.poke2(Addr.CAMERA_X, x)
        ram.poke2(Addr.CAMERA_Y, y)
    }

    /**
     * Stored as left, top, right and bottom edges, with right and bottom exclusive, all clamped to
     * 0..128.
     */
    fun clip(x: Int, y: Int, w: Int, h: Int) {
        ram.set(Addr.CLIP, x.coerceIn(0, 128))
        ram.set(Addr.CLIP + 1, y.coerceIn(0, 128))
        ram.set(Addr.CLIP + 2, (x + w).coerceIn(0, 128))
        ram.set(Addr.CLIP + 3, (y + h).coerceIn(0, 128))
    }

    /** The pen when [c] is null; a given colour becomes the pen. */
    fun color(c: Int?): Int {
        // Only the low nibble is ever stored or returned.
        if (c == null) return ram.get(Addr.PEN) and 15
        ram.set(Addr.PEN, c and 15)
        return c and 15
    }

    fun cls(c: Int) {
        // Multiplying by 0x11 puts the colour in both nibbles, so 5 gives 0x55; 0x2000 bytes are
        // 128 rows of 64. cls also moves the cursor home.
        val v = (c and 15) * 0x11
        for (a in Addr.SCREEN until Addr.SCREEN + 0x2000) ram.set(a, v)
        ram.set(Addr.CURSOR_X, 0)
        ram.set(Addr.CURSOR_Y, 0)
    }

    /**
     * Screen coordinates with no camera or clip; anything off screen reads as 0.
     */
    fun pget(x: Int, y: Int): Int = if (x in 0..127 && y in 0..127) raw(Addr.SCREEN, x, y) else 0

    /** A pixel in screen coordinates, clipped, its colour through the draw palette. */
    fun pixel(x: Int, y: Int, c: Int) {
        if (x < ram.get(Addr.CLIP) || y < ram.get(Addr.CLIP + 1) || x >= ram.get(Addr.CLIP + 2) || y >= ram.get(Addr.CLIP + 3)) return
        // Bit 4 of a palette entry marks transparency, not colour, so it is masked off before
        // storing.
        setRaw(Addr.SCREEN, x, y, ram.get(Addr.DRAW_PAL + (c and 15)) and 15)
    }

    /** A pixel in world coordinates (the camera is taken off). */
    fun pset(x: Int, y: Int, c: Int) = pixel(x - ram.signed2(Addr.CAMERA_X), y - ram.signed2(Addr.CAMERA_Y), c)

    fun sget(x: Int, y: Int): Int = if (x in 0..127 && y in 0..127) raw(Addr.GFX, x, y) else 0

    fun sset(x: Int, y: Int, c: Int) {
        if (x in 0..127 && y in 0..127) setRaw(Addr.GFX, x, y, c and 15)
    }

    /**
     * Each row is 64 bytes of two pixels: x = 5, y = 2 reads the high nibble of byte base + 128 +
     * 2.
     */
    private fun raw(base: Int, x: Int, y: Int): Int {
        val b = ram.get(base + y * 64 + x / 2)
        return if (x % 2 == 0) b and 15 else b shr 4
    }

    /**
     * Replaces one nibble and keeps its neighbour.
     */
    private fun setRaw(base: Int, x: Int, y: Int, c: Int) {
        val a = base + y * 64 + x / 2
        val b = ram.get(a)
        ram.set(a, if (x % 2 == 0) (b and 0xF0) or c else (b and 0x0F) or (c shl 4))
    }

    /**
     * An integer error-term walk that steps x, y or both for each pixel and draws both endpoints;
     * the loop ends only on reaching (x1, y1).
     */
    fun line(x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
        var x = x0
        var y = y0
        val dx = abs(x1 - x0)
        val dy = -abs(y1 - y0)
        val sx = if (x0 < x1) 1 else -1
        val sy = if (y0 < y1) 1 else -1
        var err = dx + dy
        while (true) {
            pset(x, y, c)
            if (x == x1 && y == y1) return
            val e2 = 2 * err
            if (e2 >= dy) { err += dy; x += sx }
            if (e2 <= dx) { err += dx; y += sy }
        }
    }

    /**
     * Corners may come in either order, and the outline keeps the pixels on the box's edges.
     */
    fun rect(x0: Int, y0: Int, x1: Int, y1: Int, c: Int, fill: Boolean) {
        val l = minOf(x0, x1)
        val r = maxOf(x0, x1)
        val t = minOf(y0, y1)
        val b = maxOf(y0, y1)
        for (y in t..b) for (x in l..r) if (fill || x == l || x == r || y == t || y == b) pset(x, y, c)
    }

    /**
     * A radius r covers a square box 2r + 1 pixels wide.
     */
    fun circ(cx: Int, cy: Int, r: Int, c: Int, fill: Boolean) = oval(cx - r, cy - r, cx + r, cy + r, c, fill)

    /** An ellipse inside the box; filled, or its outline only. */
    fun oval(x0: Int, y0: Int, x1: Int, y1: Int, c: Int, fill: Boolean) {
        val cx = (x0 + x1) / 2.0
        val cy = (y0 + y1) / 2.0
        // The extra half pixel lets edge pixels pass the inside test: box 0..4 gives centre 2 and
        // radius 2.5, so x = 0 scores 0.64.
        val rx = abs(x1 - x0) / 2.0 + 0.5
        val ry = abs(y1 - y0) / 2.0 + 0.5
        val inside = { x: Int, y: Int -> ((x - cx) / rx).let { it * it } + ((y - cy) / ry).let { it * it } <= 1.0 }
        for (y in minOf(y0, y1)..maxOf(y0, y1)) {
            for (x in minOf(x0, x1)..maxOf(x0, x1)) {
                if (!inside(x, y)) continue
                // An outline pixel is an inside pixel with at least one of its four neighbours
                // outside.
                if (fill || !inside(x - 1, y) || !inside(x + 1, y) || !inside(x, y - 1) || !inside(x, y + 1)) pset(x, y, c)
            }
        }
    }

    /**
     * Tests the source colour's palette entry, before any mapping.
     */
    private fun transparent(c: Int) = ram.get(Addr.DRAW_PAL + c) and 0x10 != 0

    /** Copies a sw x sh area of the sprite sheet to a dw x dh area of the screen. */
    fun sspr(sx: Int, sy: Int, sw: Int, sh: Int, dx: Int, dy: Int, dw: Int, dh: Int, flipX: Boolean, flipY: Boolean) {
        if (dw <= 0 || dh <= 0) return
        for (j in 0 until dh) {
            for (i in 0 until dw) {
                // Nearest-neighbour scaling: sw = 8 into dw = 16 maps i = 3 to u = 8 * 3 / 16 = 1,
                // and a flip mirrors the destination index.
                val u = sw * (if (flipX) dw - 1 - i else i) / dw
                val v = sh * (if (flipY) dh - 1 - j else j) / dh
                val c = sget(sx + u, sy + v)
                if (!transparent(c)) pset(dx + i, dy + j, c)
            }
        }
    }

    fun spr(n: Int, x: Int, y: Int, w: Double, h: Double, flipX: Boolean, flipY: Boolean) {
        val pw = (w * 8).toInt()
        val ph = (h * 8).toInt()
        // Sprites sit 16 to a row in 8x8 cells, so n = 17 starts at (8, 8); fractional sizes are
        // cut to whole pixels.
        sspr((n % 16) * 8, (n / 16) * 8, pw, ph, x, y, pw, ph, flipX, flipY)
    }

    fun mget(x: Int, y: Int): Int = when {
        // Rows 0 to 31 and 32 to 63 live in two separate RAM areas; anything outside reads as 0,
        // and mset ignores it.
        x !in 0..127 || y < 0 -> 0
        y < 32 -> ram.get(Addr.MAP + y * 128 + x)
        y < 64 -> ram.get(Addr.MAP_SHARED + (y - 32) * 128 + x)
        else -> 0
    }

    fun mset(x: Int, y: Int, v: Int) {
        when {
            x !in 0..127 || y < 0 -> {}
            y < 32 -> ram.set(Addr.MAP + y * 128 + x, v)
            y < 64 -> ram.set(Addr.MAP_SHARED + (y - 32) * 128 + x, v)
        }
    }

    /** Draws the map's tiles whose flags hold all of [layers] (every tile but 0 when 0). */
    fun map(cx: Int, cy: Int, sx: Int, sy: Int, cw: Int, ch: Int, layers: Int) {
        for (j in 0 until ch) {
            for (i in 0 until cw) {
                val t = mget(cx + i, cy + j)
                // Tile 0 is never drawn, and with layers set a tile draws only when every layer
                // bit is among its flags.
                if (t != 0 && (layers == 0 || ram.get(Addr.FLAGS + t) and layers == layers)) {
                    spr(t, sx + i * 8, sy + j * 8, 1.0, 1.0, false, false)
                }
            }
        }
    }

    /**
     * A line textured from the map: each pixel takes the sprite pixel under map position (mx, my),
     * in tiles, which moves by (mdx, mdy) a pixel. Tile 0 and transparent colours draw nothing.
     */
    fun tline(x0: Int, y0: Int, x1: Int, y1: Int, mx: Double, my: Double, mdx: Double, mdy: Double, layers: Int) {
        // One step per pixel along the longer axis, with screen positions interpolated by integer
        // division.
        val steps = maxOf(abs(x1 - x0), abs(y1 - y0))
        var u = mx
        var v = my
        for (i in 0..steps) {
            val x = if (steps == 0) x0 else x0 + (x1 - x0) * i / steps
            val y = if (steps == 0) y0 else y0 + (y1 - y0) * i / steps
            val tx = Math.floor(u).toInt()
            val ty = Math.floor(v).toInt()
            val t = mget(tx, ty)
            if (t != 0 && (layers == 0 || ram.get(Addr.FLAGS + t) and layers == layers)) {
                // The map position's fraction within its tile, times 8, picks the sprite pixel.
                val c = sget((t % 16) * 8 + ((u - tx) * 8).toInt(), (t / 16) * 8 + ((v - ty) * 8).toInt())
                if (!transparent(c)) pset(x, y, c)
            }
            u += mdx
            v += mdy
        }
    }

    /** The screen as ARGB pixels, through the screen palette. */
    fun render(out: IntArray) {
        // Screen nibbles go through the screen palette, whose low nibble picks the fixed colour.
        for (y in 0 until 128) for (x in 0 until 128) out[y * 128 + x] = rgbOf(ram.get(Addr.SCREEN_PAL + raw(Addr.SCREEN, x, y)) and 15)
    }

    companion object {
        private val PALETTE = intArrayOf(
            0x000000, 0x1D2B53, 0x7E2553, 0x008751, 0xAB5236, 0x5F574F, 0xC2C3C7, 0xFFF1E8,
            0xFF004D, 0xFFA300, 0xFFEC27, 0x00E436, 0x29ADFF, 0x83769C, 0xFF77A8, 0xFFCCAA,
        )

        /** The opaque ARGB colour of palette entry [c]. */
        fun rgbOf(c: Int): Int = PALETTE[c and 15] or (0xFF shl 24)
    }
}
