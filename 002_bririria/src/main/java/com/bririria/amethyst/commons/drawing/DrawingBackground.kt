package com.bririria.amethyst.commons.drawing

/**
 * What a drawing is made on: one of the [DrawingPaper]s or a photo the user picked.
 */
sealed class DrawingBackground {
    /** Height ÷ width of the canvas: the exporter makes a 540 px wide frame 540 × aspect tall. */
    abstract val aspect: Float

    data class Paper(
        val paper: DrawingPaper,
    ) : DrawingBackground() {
        // DrawingPaper.aspect is width ÷ height.
        override val aspect: Float get() = 1f / paper.aspect
    }

    /** A picture as [width] × [height] ARGB [pixels], row by row. */
    class Photo(
        val pixels: IntArray,
        val width: Int,
        val height: Int,
    ) : DrawingBackground() {
        override val aspect: Float get() = height.toFloat() / width
    }
}
