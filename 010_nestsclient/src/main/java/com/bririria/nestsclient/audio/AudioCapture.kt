/*
 * Supplies microphone PCM frames between start and stop; a null frame marks the end.
 */
package com.bririria.nestsclient.audio

/** The microphone: 16-bit PCM frames, one per encoder frame. */
interface AudioCapture {
    fun start()

    /** The next frame of samples, or null once the capture has ended. */
    suspend fun readFrame(): ShortArray?

    fun stop()
}
