/*
 * Checks the timing that `DrawingReplay` derives from stroke timestamps. Playback starts after a
 * lead-in, long pauses are capped, and frames are sampled on a fixed step that grows for long
 * drawings. Frame delays are in hundredths of a second, and the last frame is held. `replayTimeAt`
 * maps wall-clock playback time back to a frame's replay time.
 */
package com.bririria.amethyst.commons.drawing

import kotlin.test.Test
import kotlin.test.assertEquals

class DrawingReplayTest {
    /**
     * Every point sits at the centre, so only the timestamps matter.
     */
    private fun stroke(vararg times: Long) =
        DrawingStroke(DrawingTool.PENCIL, 0, 0.02f, false, 1).apply { times.forEach { add(0.5f, 0.5f, it, DrawingStroke.NO_PRESSURE) } }

    @Test
    fun replayStartsAfterTheLeadInCapsPausesAndHoldsTheLastFrame() {
        // A 1 s pause inside the first stroke, then 10 s before the second.
        val replay = DrawingReplay(listOf(stroke(5_000, 5_100, 6_100), stroke(16_100, 16_200)))
        // 400 lead-in, +100, +150 (capped), then +300 (capped gap) and +100.
        assertEquals(400 + 100 + 150 + 300 + 100L, replay.endMs)
        // The first point of stroke 0 appears at 400 ms, the end of the lead-in.
        assertEquals(0, replay.visiblePoints(0, 399))
        assertEquals(1, replay.visiblePoints(0, 400))
        assertEquals(3, replay.visiblePoints(0, 650))
        // Stroke 1 starts at 950 ms: 650 plus the capped 300 ms gap.
        assertEquals(0, replay.visiblePoints(1, 949))
        assertEquals(1, replay.visiblePoints(1, 950))

        // Frame 0 is blank at time 0; then one 50 ms step a frame up to the end.
        assertEquals(0L, replay.frameTimes.first())
        // Frame 1 is one 50 ms step past the lead-in: 400 + 50 = 450.
        assertEquals(450L, replay.frameTimes[1])
        assertEquals(replay.endMs, replay.frameTimes.last())
        // Traced: 650 ms of drawing after the lead-in at a 50 ms step is 13 frames, plus the blank
        // frame 0.
        assertEquals(1 + 650 / 50, replay.frameTimes.size)
        assertEquals(40, replay.frameDelayCs(0))
        assertEquals(5, replay.frameDelayCs(1))
        // The first frame's 40 covers the 400 ms lead-in. The last frame's 255 is its 50 ms step
        // plus a 2500 ms hold.
        assertEquals(255, replay.frameDelayCs(replay.frameTimes.lastIndex))
        assertEquals(400 + 50L * (replay.frameTimes.size - 1) + 2500, replay.durationMs)

        // Playback: the blank frame during the lead-in, then a frame a step, the end once past it.
        assertEquals(0L, replay.replayTimeAt(399))
        // Traced: frame 0 shows from 0 to 400 ms, frame 1 from 400 to 450, and frame 2, at replay
        // time 500, from 450 to 500, so 475 falls in frame 2.
        assertEquals(500L, replay.replayTimeAt(475))
        assertEquals(replay.endMs, replay.replayTimeAt(60_000))
    }

    @Test
    fun aLongDrawingStretchesTheStepSoItsFramesStayBounded() {
        // 200 points 100 ms apart: 19.9 s of drawing in 65 frames of a 310 ms step.
        val replay = DrawingReplay(listOf(stroke(*LongArray(200) { it * 100L })))
        // The step is the drawing time after the lead-in, scaled by FRAME_MS over TARGET_MS.
        assertEquals((replay.endMs - DrawingReplay.LEAD_MS) * DrawingReplay.FRAME_MS / DrawingReplay.TARGET_MS, replay.frameStepMs)
        assertEquals(310L, replay.frameStepMs)
        // Traced: 199 gaps of 100 ms make 19900 ms, and 19900 / 310 rounded up is 65 steps.
        assertEquals(1 + 65, replay.frameTimes.size)
        // Delays stay on the 50 ms grid, so the long drawing plays sped up.
        assertEquals(5, replay.frameDelayCs(10))
    }

    @Test
    fun anEmptyDrawingIsOneBlankFrame() {
        val replay = DrawingReplay(emptyList())
        assertEquals(1, replay.frameTimes.size)
        // With no strokes, the single frame's 290 is the 400 ms lead-in plus the 2500 ms hold.
        assertEquals(290, replay.frameDelayCs(0))
    }
}
