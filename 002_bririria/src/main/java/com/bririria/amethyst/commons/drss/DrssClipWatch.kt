package com.bririria.amethyst.commons.drss

/**
 * Watches the player's own position to find where a clip's range ends.
 *
 * Tracks *playback* position from the samples rather than elapsed time.
 */
class DrssClipWatch(
    val range: LongRange,
) {
    enum class Step { KEEP, PAUSE, DONE }

    private var started = false

    /**
     * Feed one position sample while the caller holds playback open against the
     * range. Sampling before playback has begun is ignored on purpose.
     */
    fun onSample(
        positionMillis: Long,
        isPlaying: Boolean,
    ): Step {
        // The tolerance widens both ends, so 10_000..20_000 accepts 8_500..21_500.
        val inRange = positionMillis in (range.first - TOLERANCE_MS)..(range.last + TOLERANCE_MS)
        if (!started) {
            // The clip counts as started only once a sample is both playing and
            // in range.
            if (isPlaying && inRange) started = true
            // Before the start, out-of-range or paused samples never end the watch.
            return Step.KEEP
        }

        // It only continues if it is still in range and still playing. A pause
        // or a jump out is an end.
        return if (isPlaying && inRange) {
            // PAUSE comes at range.last even though tolerance still counts later samples as in
            // range. The caller's pause then yields DONE.
            if (positionMillis >= range.last) Step.PAUSE else Step.KEEP
        } else {
            Step.DONE
        }
    }

    companion object {
        /** Sample/seek jitter allowed before an in-range position counts as out of it. */
        const val TOLERANCE_MS = 1_500L
    }
}
