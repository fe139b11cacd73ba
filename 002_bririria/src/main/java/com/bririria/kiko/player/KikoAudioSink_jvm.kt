package com.bririria.kiko.player

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/** The JVM audio sink: player sound on the default output device, or null if it can't be opened. */
fun openPlatformAudioSink(sampleRate: Int): KikoAudioSink? =
    try {
        // Signed 16-bit little-endian mono PCM, matching the byte packing in write.
        val format = AudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        // The buffer size is in bytes, two per frame, so it holds a tenth of a second; at 44100 Hz
        // that is 4410 * 2 = 8820 bytes.
        line.open(format, sampleRate / 10 * 2) // ~100ms buffer
        line.start()
        // Reused across writes and grown only when a larger block arrives.
        var bytes = ByteArray(0)
        object : KikoAudioSink {
            override fun write(
                samples: FloatArray,
                count: Int,
            ) {
                // Write only what the line can take right now, so write() never blocks;
                // samples beyond that are dropped.
                val atOnce = minOf(count, line.available() / 2)
                if (bytes.size < atOnce * 2) {
                    bytes = ByteArray(atOnce * 2)
                }
                for (i in 0 until atOnce) {
                    // Scales [-1, 1] to 16 bits; out-of-range samples clamp, so 1.5f gives 32767.
                    val s = (samples[i] * 32767f).toInt().coerceIn(-32768, 32767)
                    bytes[i * 2] = s.toByte() // little-endian
                    bytes[i * 2 + 1] = (s shr 8).toByte()
                }
                if (atOnce > 0) line.write(bytes, 0, atOnce * 2)
            }

            override fun close() {
                line.stop()
                line.close()
            }
        }
    } catch (_: Exception) {
        null // no audio device available
    }
