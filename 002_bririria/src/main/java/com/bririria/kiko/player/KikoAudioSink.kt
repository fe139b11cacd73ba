package com.bririria.kiko.player

/**
 * Output that a player mixes its audio into: [write] plays the first [count] mono samples of
 * the given block, and [close] shuts the output down.
 */
interface KikoAudioSink {
    /**
     * Entries of samples at index count or beyond are not played.
     */
    fun write(samples: FloatArray, count: Int)

    fun close()
}
