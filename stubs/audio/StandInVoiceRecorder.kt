// Stands in for a microphone, which this machine has none of: "recording" runs a clock, and
// stopping writes that many seconds of silence as a 16-bit mono 8 kHz WAV file, so a voice note
// can be sent and received end to end. See the README, "Stand-ins".
package com.bririria.stubs.audio

import com.bririria.amethyst.commons.audio.RecordingResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StandInVoiceRecorder {
    private var startedAt: Long? = null

    val isRecording: Boolean
        get() = startedAt != null

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    /** The recording since [start], or null when none runs. */
    fun stop(): RecordingResult? {
        val began = startedAt ?: return null
        startedAt = null
        val seconds = ((System.currentTimeMillis() - began) / 1000).toInt().coerceAtLeast(1)
        val samples = seconds * RATE
        val header =
            ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
                put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                put("data".toByteArray()).putInt(samples * 2)
            }
        val file = File.createTempFile("voice", ".wav")
        file.writeBytes(header.array() + ByteArray(samples * 2))
        return RecordingResult(file.toPath(), "audio/wav", seconds)
    }

    companion object {
        const val RATE = 8000
    }
}
