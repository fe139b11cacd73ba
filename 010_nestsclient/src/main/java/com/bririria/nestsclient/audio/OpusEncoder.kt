/*
 * Turns each PCM frame into one Opus packet until released.
 */
package com.bririria.nestsclient.audio

/** Encodes PCM frames to Opus packets. */
interface OpusEncoder {
    fun encode(pcm: ShortArray): ByteArray

    fun release()
}
