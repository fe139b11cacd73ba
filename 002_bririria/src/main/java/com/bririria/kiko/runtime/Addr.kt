package com.bririria.kiko.runtime

/** Pico-8 RAM addresses. */
object Addr {
    /**
     * 8192 bytes run to 0x1FFF, so the upper map half below overlaps this area.
     */
    const val GFX = 0x0000                  // 128x128 4-bit pixels = 8192 bytes
    /**
     * Row 64 at 64 bytes per row starts at 64 * 64 = 0x1000.
     */
    const val MAP_SHARED = 0x1000           // gfx rows 64..127 double as map
    const val MAP = 0x2000                  // 128x32 tiles = 4096 bytes
    /**
     * 256 one-byte flags end at 0x30FF.
     */
    const val FLAGS = 0x3000                // 256 sprite flags
    const val MUSIC = 0x3100                // 64 music patterns
    /**
     * Runs to CART_DATA_END: 0x1100 bytes, 68 per sfx.
     */
    const val SFX = 0x3200                  // 64 sfx

    /**
     * One past the last sfx byte.
     */
    const val CART_DATA_END = 0x4300
    const val CART_DATA = 0x5E00            // persisted cart data (24064..24319)

    const val DRAW_PAL = 0x5F00             // 16 colors
    const val SCREEN_PAL = 0x5F10
    const val CLIP = 0x5F20                 // l,t,r,b
    const val PEN = 0x5F25
    const val CURSOR_X = 0x5F26
    const val CURSOR_Y = 0x5F27
    /**
     * X takes 0x5F28..0x5F29 and Y takes 0x5F2A..0x5F2B.
     */
    const val CAMERA_X = 0x5F28             // little-endian 16-bit
    const val CAMERA_Y = 0x5F2A
    const val SCREEN_MODE = 0x5F2C
    const val DEVKIT = 0x5F2D
    const val PAUSE_SUPPRESS = 0x5F30
    const val FILL_PATTERN = 0x5F31         // 16-bit fillp pattern
    const val FILL_MODE = 0x5F33
    const val COLOR_FILL_FLAGS = 0x5F34
    const val MISC_FLAGS = 0x5F36
    const val TLINE_MASK_X = 0x5F38
    const val TLINE_MASK_Y = 0x5F39
    const val TLINE_OFFSET_X = 0x5F3A
    const val TLINE_OFFSET_Y = 0x5F3B
    const val RNG = 0x5F44                  // 4 bytes
    const val GFX_ADDR = 0x5F54
    const val SCREEN_ADDR = 0x5F55
    const val MAP_ADDR = 0x5F56
    const val MAP_WIDTH = 0x5F57
    const val OOB_SGET = 0x5F59
    const val OOB_MGET = 0x5F5A
    const val OOB_PGET = 0x5F5B
    /**
     * Occupies 0x5F60..0x5F6F.
     */
    const val SECONDARY_PAL = 0x5F60       // 16 colors
    const val BTNP_DELAY = 0x5F5C
    const val BTNP_INTERVAL = 0x5F5D

    /**
     * 8192 bytes, up to 0x7FFF.
     */
    const val SCREEN = 0x6000               // 128x128 screen
}
