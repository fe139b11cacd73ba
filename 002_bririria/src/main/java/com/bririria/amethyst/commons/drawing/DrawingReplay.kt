package com.bririria.amethyst.commons.drawing

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Animation planning for a finished drawing: per-stroke point reveal
 * times on a replay clock, the frame grid, and the frame delays.
 *
 * The replay clock starts after [LEAD_MS]. Gaps between points of one
 * stroke are capped at [MAX_PAUSE_MS], and gaps between strokes at
 * [MAX_GAP_MS]. The frame step is [FRAME_MS], stretched for long
 * drawings so the number of frames stays near [TARGET_MS] / [FRAME_MS].
 * Frame 0 is blank and held for [LEAD_MS]; the last frame is held an
 * extra [HOLD_MS].
 */
@StabilityInferred(parameters = 0)
class DrawingReplay(
    val strokes: List<DrawingStroke>,
) {
    // Global replay clock: real durations, capped pauses.
    private val pointTimes: Array<LongArray>
    val endMs: Long
    val frameStepMs: Long
    val frameTimes: LongArray

    init {
        // Point times are absolute replay times, so every point falls at or after LEAD_MS and
        // frame 0 (time 0) shows nothing.
        var clock = LEAD_MS // replay time starts after the lead-in hold
        var previousEnd: Long? = null
        pointTimes =
            Array(strokes.size) { s ->
                val stroke = strokes[s]
                val times = LongArray(stroke.size)
                // Empty strokes get an empty array and leave previousEnd alone, so the next gap is
                // measured from the last non-empty stroke.
                if (stroke.size > 0) {
                    // pause: the real gap since the previous stroke, compressed
                    previousEnd?.let { prevEnd ->
                        clock += (stroke.timeMs(0) - prevEnd).coerceIn(0L, MAX_GAP_MS)
                    }
                    // Starting from the first point's own time means that point adds no gap.
                    var previous = stroke.timeMs(0)
                    for (i in 0 until stroke.size) {
                        clock += (stroke.timeMs(i) - previous).coerceIn(0L, MAX_PAUSE_MS)
                        times[i] = clock
                        previous = stroke.timeMs(i)
                    }
                    previousEnd = previous
                }
                times
            }
        endMs = clock

        // Fixed step, stretched so the frame count stays bounded for long drawings.
        frameStepMs = maxOf(FRAME_MS, (endMs - LEAD_MS) * FRAME_MS / TARGET_MS)

        // Frame list by replay time. Frame 0 is the blank lead-in; each
        // later frame advances one step, clamped to endMs.
        val hasDrawing = strokes.any { it.size > 0 }
        val drawingFrames =
            when {
                !hasDrawing -> 0
                // All points share one time, so there is no span, yet one frame still reveals
                // them.
                endMs <= LEAD_MS -> 1
                else -> ceil((endMs - LEAD_MS).toDouble() / frameStepMs).toInt()
            }
        frameTimes =
            LongArray(drawingFrames + 1) { f ->
                if (f == 0) 0L else minOf(LEAD_MS + f * frameStepMs, endMs)
            }
    }

    /**
     * Sums the rounded centiseconds, so it matches the encoded GIF timing rather than raw
     * milliseconds.
     */
    val durationMs: Long
        get() = (0 until frameTimes.size).sumOf { frameDelayCs(it) * 10L }

    /**
     * The frame delay in whole centiseconds (GIF's granularity),
     * rounded to nearest.
     */
    fun frameDelayCs(frame: Int): Int {
        // Delays always use FRAME_MS, not frameStepMs, so long drawings play sped up. Examples:
        // frame 0 is 40 cs, and the last frame is 255 cs. With no drawing, frame 0 is also last:
        // 290 cs.
        val ms = (if (frame == 0) LEAD_MS else FRAME_MS) + if (frame == frameTimes.lastIndex) HOLD_MS else 0
        return (ms / 10.0).roundToInt()
    }

    /** How many points of [stroke] are visible at replay time [timeMs] (a prefix). */
    fun visiblePoints(
        stroke: Int,
        timeMs: Long,
    ): Int {
        val times = pointTimes[stroke]
        var lo = 0
        var hi = times.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // Upper-bound search over non-decreasing times. With times [450, 500, 500] and timeMs
            // 500 it returns 3.
            if (times[mid] <= timeMs) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Maps wall-clock [playbackMs] to the replay time to render at:
     * frame 0 for the first [LEAD_MS], then one frame per [FRAME_MS],
     * and [endMs] once past the last frame.
     */
    fun replayTimeAt(playbackMs: Long): Long {
        if (playbackMs < LEAD_MS) return frameTimes[0]
        // Example: playback 475 ms gives frame 1 + 75/50 = 2.
        val frame = 1 + ((playbackMs - LEAD_MS) / FRAME_MS).toInt()
        return if (frame >= frameTimes.size) endMs else frameTimes[frame]
    }

    companion object {
        /** How long the blank first frame is held. */
        const val LEAD_MS: Long = 400
        const val FRAME_MS: Long = 50 // 20 fps base grid
        const val TARGET_MS: Long = 3200 // ~3.2 s total drawing time
        const val HOLD_MS: Long = 2500 // extra hold on the last frame
        const val MAX_GAP_MS: Long = 300 // cap on the replayed pause between strokes
        const val MAX_PAUSE_MS: Long = 150 // cap on the replayed gap between points of a stroke
    }
}
