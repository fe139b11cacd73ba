package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaFunction

/**
 * The built-in pause menu.
 *
 * It is drawn directly into the framebuffer. Registered items receive a
 * bitmask describing which control was used, so carts can react to
 * ‹, › and confirm without polling the buttons.
 */
class PauseMenu {
    /** A cart-registered item. */
    class Item(
        val label: String,
        val callback: LuaFunction,
    )

    /** The resolved action of a single [step]. */
    sealed interface Action {
        /** Keep the menu open. */
        data object None : Action

        /** Close the menu and resume the game. */
        data object Resume : Action

        /** Close the menu and run the reset action. */
        data object Reset : Action

        /** Run a registered item's callback with the buttons bitmask. */
        class Call(val callback: LuaFunction, val buttons: Int) : Action
    }

    /** The item slots, indexed 0..4. */
    val items = arrayOfNulls<Item>(5)

    var isOpen: Boolean = false
        private set

    private var selected = 0

    fun open() {
        isOpen = true
        // Reopening always starts on Continue.
        selected = 0
    }

    fun close() {
        isOpen = false
    }

    /** Reads input for one frame and reports what the menu wants to do. */
    fun step(
        input: Input,
        fps: Int,
    ): Action {
        // Continue and Reset are always present, so the list has at least two entries and the
        // modulo wrap below never divides by zero.
        val entries = entries()

        // Buttons: 0 left, 1 right, 2 up, 3 down, 4 and 5 confirm, 6 start.
        if (input.btnp(2, 0, fps)) selected = (selected + entries.size - 1) % entries.size
        if (input.btnp(3, 0, fps)) selected = (selected + 1) % entries.size

        // Start resumes before anything else is read, even while a cart item is selected.
        if (input.btnp(6, 0, fps)) return Action.Resume

        // Slots can be cleared between frames while selected stays put, so the index is clamped to
        // the current list.
        val entry = entries[selected.coerceIn(0, entries.size - 1)]
        val left = input.btnp(0, 0, fps)
        val right = input.btnp(1, 0, fps)
        val confirm = input.btnp(4, 0, fps) || input.btnp(5, 0, fps)

        // While a cart item is selected, ‹, › and confirm go to its callback
        // as a bitmask.
        if (entry is Entry.Custom && (left || right || confirm)) {
            // Left with confirm gives 0x01 or 0x20 = 0x21.
            val buttons =
                (if (left) 0x01 else 0) or
                    (if (right) 0x02 else 0) or
                    (if (confirm) 0x20 else 0)

            // An empty slot yields None instead of a call.
            return items[entry.index]?.let { Action.Call(it.callback, buttons) } ?: Action.None
        }

        if (!confirm) return Action.None
        return when (entry) {
            Entry.Continue -> Action.Resume
            Entry.Reset -> Action.Reset
            is Entry.Custom -> Action.None
        }
    }

    /** Renders the menu into the framebuffer. */
    fun draw(out: IntArray) {
        val entries = entries()

        // For "reset cart" alone: (10 + 3) * 4 + 8 = 60 wide, so x0 = 34 on the 128 wide screen.
        val longest = entries.maxOf { it.label.length } + 3 // room for "> "
        val width = longest * GLYPH_WIDTH + MARGIN * 2
        val height = entries.size * ROW_HEIGHT + MARGIN * 2
        val x0 = (128 - width) / 2
        val y0 = (128 - height) / 2

        val black = Graphics.rgbOf(0)
        val white = Graphics.rgbOf(7)

        // Panel: white border, black fill.
        for (y in y0 until y0 + height) {
            for (x in x0 until x0 + width) {
                val border = x == x0 || x == x0 + width - 1 || y == y0 || y == y0 + height - 1
                out[y * 128 + x] = if (border) white else black
            }
        }

        entries.forEachIndexed { i, entry ->
            val y = y0 + MARGIN + 1 + i * ROW_HEIGHT
            if (i == selected) text(out, ">", x0 + MARGIN, y, white)
            text(out, entry.label, x0 + MARGIN + GLYPH_WIDTH * 2, y, white)
        }
    }

    private sealed interface Entry {
        val label: String

        data object Continue : Entry {
            override val label = "continue"
        }

        class Custom(val index: Int, override val label: String) : Entry

        data object Reset : Entry {
            override val label = "reset cart"
        }
    }

    private fun entries(): List<Entry> =
        buildList {
            add(Entry.Continue)
            items.forEachIndexed { i, item -> if (item != null) add(Entry.Custom(i, item.label)) }
            add(Entry.Reset)
        }

    private fun text(
        out: IntArray,
        s: String,
        x: Int,
        y: Int,
        color: Int,
    ) {
        var cx = x
        for (ch in s) {
            // Only the low byte of the char code is looked up, and a character without a glyph is
            // skipped without advancing.
            val g = Font.glyph(ch.code and 0xFF) ?: continue
            // Glyph rows hold the leftmost pixel in the highest of width bits; for width 3 the
            // mask is 0b100.
            val mask = 1 shl (g.width - 1)
            for (row in 0 until GLYPH_HEIGHT) {
                for (col in 0 until g.width) {
                    if ((g.rows[row] and (mask shr col)) != 0) {
                        val px = cx + col
                        val py = y + row
                        if (px in 0..<128 && py in 0..<128) out[py * 128 + px] = color
                    }
                }
            }
            // Codes from 0x80 up advance 8 pixels instead of the usual 4.
            cx += if (ch.code >= 0x80) 8 else GLYPH_WIDTH
        }
    }

    companion object {
        private const val GLYPH_WIDTH = 4

        private const val GLYPH_HEIGHT = 5
        private const val ROW_HEIGHT = 8
        private const val MARGIN = 4

        /** Labels are cut to 16 characters. */
        fun label(value: Any?): String = Interpreter.tostr(value).take(16)

        /** Menu slots are 1-based; storage is 0-based. */
        fun index(n: Int): Int = Fix.toInt(n) - 1
    }
}
