/*
 * Input collects host input between frames and turns it into per-frame button counters for the
 * game to read. setButtons stores the held mask and also ORs it into a latch, so a tap released
 * before the next frame is not lost. beginFrame merges held and latched bits, clears the latch and
 * updates one counter per button. It also moves the accumulated wheel steps into wheelThisFrame.
 * btn, btnp and mask read only those counters, so beginFrame must run once per frame before them.
 * Typed text is a first-in, first-out queue drained by nextKey.
 */
package com.bririria.kiko.runtime

/**
 * Buttons of eight players (bits 0-6: left, right, up, down, O, X, pause), the pointer, the wheel
 * and typed text. A press between two frames counts for the next one even when released before it.
 */
class Input(private val ram: Ram) {
    private val held = IntArray(8)
    private val latched = IntArray(8)
    /**
     * Consecutive frames each button has been down, indexed player * 8 + bit; 0 while up.
     */
    private val frames = IntArray(64)

    var pointerX = 0
        private set
    var pointerY = 0
        private set
    var pointerButtons = 0
        private set
    private var wheel = 0
    var wheelThisFrame = 0
        private set
    private val typed = StringBuilder()

    fun setButtons(player: Int, mask: Int) {
        if (player !in 0..7) return
        held[player] = mask
        latched[player] = latched[player] or mask
    }

    fun setPointer(x: Int, y: Int, buttons: Int) {
        pointerX = x
        pointerY = y
        pointerButtons = buttons
    }

    fun scroll(steps: Int) {
        wheel += steps
    }

    fun type(text: String) {
        typed.append(text)
    }

    /** The next typed character, or null. */
    fun nextKey(): Char? = if (typed.isEmpty()) null else typed[0].also { typed.deleteCharAt(0) }

    fun hasKey(): Boolean = typed.isNotEmpty()

    /** Counts how many frames each button has been down, this frame included. */
    fun beginFrame() {
        for (p in 0 until 8) {
            val m = held[p] or latched[p]
            // Cleared here so a tap counts for exactly one frame.
            latched[p] = 0
            for (b in 0 until 8) {
                val i = p * 8 + b
                // A button down for frames 1 to 3 reads 1, 2, 3, then 0 on the first frame up.
                frames[i] = if (m shr b and 1 != 0) frames[i] + 1 else 0
            }
        }
        wheelThisFrame = wheel
        wheel = 0
    }

    fun btn(i: Int, p: Int): Boolean = i in 0..7 && p in 0..7 && frames[p * 8 + i] > 0

    /** Down this frame and not the last, or repeating while held (after 15 frames, every 4, at 30 fps). */
    fun btnp(i: Int, p: Int, fps: Int): Boolean {
        if (i !in 0..7 || p !in 0..7) return false
        val n = frames[p * 8 + i]
        if (n == 1) return true
        val delayByte = ram.get(Addr.BTNP_DELAY)
        if (delayByte == 255) return false
        // At 30 fps with both bytes 0, delay is 15 and interval 4, so btnp is true at n = 1, 16,
        // 20, 24 and so on; at 60 fps both double, giving 1, 31, 39.
        val scale = if (fps >= 60) 2 else 1
        val delay = (if (delayByte == 0) 15 else delayByte) * scale
        val interval = (ram.get(Addr.BTNP_INTERVAL).takeIf { it != 0 } ?: 4) * scale
        return n > delay && (n - delay - 1) % interval == 0
    }

    /** The buttons of players 0 and 1 as one mask (player 1's shifted by 8). */
    fun mask(fps: Int, pressed: Boolean): Int {
        var m = 0
        // Player 1, button 4 sets bit 12.
        for (p in 0..1) for (b in 0..6) if (if (pressed) btnp(b, p, fps) else btn(b, p)) m = m or (1 shl (p * 8 + b))
        return m
    }
}
