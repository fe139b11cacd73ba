package com.bririria.amethyst.commons.drss

/**
 * Ends a clip's playback at its window.
 *
 * Fed polled (position, isPlaying) samples, it answers whether to keep playing, pause at the
 * end of [range], or stop watching because playback left the window or stopped.
 */
class DrssClipWatch(
    val range: LongRange,
) {
    enum class Step { KEEP, PAUSE, DONE }

    /**
     * This stays false until a sample is playing inside the window. Until then, samples outside
     * it, such as while seeking in, never return DONE.
     */
    private var started = false

    fun onSample(
        positionMillis: Long,
        isPlaying: Boolean,
    ): Step {
        // a small grace on both ends absorbs the polled position's granularity
        val inRange =
            positionMillis >= range.first - TOLERANCE_MS &&
                positionMillis <= range.last + TOLERANCE_MS
        if (!started) {
            // start watching only once playback is running inside the window
            if (isPlaying && inRange) started = true
            return Step.KEEP
        }
        return when {
            // Pausing begins at range.last itself. The grace only delays DONE until past last plus
            // tolerance.
            isPlaying && inRange -> if (positionMillis >= range.last) Step.PAUSE else Step.KEEP
            else -> Step.DONE
        }
    }

    companion object {
        const val TOLERANCE_MS = 1_500L
    }
}
