/*
 * Synthesises the four sound channels from sfx data kept in RAM. sfx picks a channel and a note
 * range, then render pulls samples, and next advances each active channel. Only position and phase
 * are held here; note data is reread from RAM on every sample, so pokes take effect at once.
 */
package com.bririria.kiko.runtime

import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random

/**
 * Four channels playing the sound effects stored at [Addr.SFX]: 68 bytes each, 32 notes of two
 * bytes (pitch in bits 0-5, waveform 6-8, volume 9-11, effect 12-14), then editor mode, speed,
 * loop start and loop end. One speed unit lasts 183 samples at 22050 Hz.
 */
class Audio(private val ram: Ram) {
    /**
     * sample counts samples into the current note, and phase is the waveform position in [0, 1).
     */
    private class Channel {
        var sfx = -1
        var note = 0
        var end = 32
        var sample = 0
        var phase = 0.0
    }

    private val channels = Array(4) { Channel() }
    /**
     * The fixed seed makes noise repeat identically on every run.
     */
    private val noise = Random(1)

    /** Plays sfx [n] on [channel] (-1: a free one) from note [offset] for [length] notes; n -1 stops. */
    fun sfx(n: Int, channel: Int, offset: Int, length: Int) {
        if (n < 0) {
            if (channel in 0..3) channels[channel].sfx = -1 else channels.forEach { it.sfx = -1 }
            return
        }
        if (n > 63) return
        // An out-of-range channel takes the first idle one, or channel 0 when all four are
        // playing.
        val ch = if (channel in 0..3) channels[channel] else channels.firstOrNull { it.sfx < 0 } ?: channels[0]
        ch.sfx = n
        ch.note = offset.coerceIn(0, 31)
        // end is exclusive and clamped, so offset 30 with length 32 gives end 32.
        ch.end = (ch.note + length).coerceIn(1, 32)
        ch.sample = 0
    }

    /** The sfx playing on [channel], or -1. */
    fun playing(channel: Int): Int = channels.getOrNull(channel)?.sfx ?: -1

    fun render(out: FloatArray, offset: Int, count: Int) {
        for (i in 0 until count) {
            var mix = 0f
            for (ch in channels) if (ch.sfx >= 0) mix += next(ch)
            // Scaling by a quarter keeps four full-volume channels within -1..1.
            out[offset + i] = mix * 0.25f
        }
    }

    private fun next(ch: Channel): Float {
        val base = Addr.SFX + ch.sfx * 68
        val speed = ram.get(base + 65).coerceAtLeast(1)
        // A note lasts speed * 183 samples, for example 2928 at speed 16, and speed 0 counts as 1.
        if (ch.sample >= speed * 183) {
            ch.sample = 0
            ch.note++
            val loopStart = ram.get(base + 66)
            val loopEnd = ram.get(base + 67)
            // Looping applies only when the loop end is past its start, and the jump happens
            // before the end check, so a loop inside the played range repeats until stopped.
            if (loopEnd > loopStart && ch.note >= loopEnd) ch.note = loopStart
            if (ch.note >= ch.end) {
                ch.sfx = -1
                return 0f
            }
        }
        ch.sample++
        val v = ram.peek2(base + ch.note * 2)
        val volume = (v shr 9 and 7) / 7f
        // A silent note still advances the note timing above.
        if (volume == 0f) return 0f
        // Pitch 33 is 440 Hz and each step is a semitone, so pitch 45 gives 880 Hz.
        val freq = 440.0 * 2.0.pow(((v and 63) - 33) / 12.0)
        ch.phase = (ch.phase + freq / FantasyConsole.SAMPLE_RATE) % 1.0
        val p = ch.phase
        val wave = when (v shr 6 and 7) {
            0 -> 4 * abs(p - 0.5) - 1 // triangle
            1 -> if (p < 0.875) p / 0.875 * 2 - 1 else (1 - p) / 0.125 * 2 - 1 // tilted saw
            2 -> 2 * p - 1 // saw
            3 -> if (p < 0.5) 1.0 else -1.0 // square
            4 -> if (p < 0.25) 1.0 else -1.0 // pulse
            5 -> (4 * abs(p - 0.5) - 1) * 0.5 + (4 * abs((p * 2) % 1.0 - 0.5) - 1) * 0.5 // organ
            6 -> noise.nextDouble() * 2 - 1 // noise
            else -> 4 * abs(p - 0.5) - 1 + 0.3 * (4 * abs((p * 1.01) % 1.0 - 0.5) - 1) // phaser
        }
        return (wave * volume).toFloat()
    }
}
