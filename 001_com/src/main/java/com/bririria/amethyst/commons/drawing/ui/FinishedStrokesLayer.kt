package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density

import com.bririria.amethyst.commons.drawing.DrawingStroke

import kotlin.math.roundToInt

/**
 * A retained, offscreen layer that holds every FINISHED stroke already
 * composited together, so the live pass need only replay what is drawn this
 * frame.
 */
internal class FinishedStrokesLayer {
    private var bitmap: ImageBitmap? = null

    /**
     * The last stroke painted so far. If the live list no longer holds this
     * very stroke at index [paintedCount] - 1, the list is a different drawing
     * and the surface is cleared.
     */
    private var painted: DrawingStroke? = null

    private var paintedCount = 0

    // Reused scope for drawing into the bitmap.
    private val scope = CanvasDrawScope()

    /**
     * Grows the layer to cover the finished strokes, then returns it. A live
     * list that has diverged from what the surface holds (the board changed
     * underneath it, or history got shorter) clears and re-renders it rather
     * than continuing to append onto stale strokes.
     */
    fun update(
        drawScope: DrawScope,
        strokes: List<DrawingStroke>,
    ): ImageBitmap {
        // Sizes are rounded to whole pixels and kept at 1 or more, so an empty layout still gets a
        // valid bitmap.
        val width = drawScope.size.width.roundToInt().coerceAtLeast(1)
        val height = drawScope.size.height.roundToInt().coerceAtLeast(1)

        var image = bitmap
        if (image == null || image.width != width || image.height != height) {
            image = ImageBitmap(width, height).also { bitmap = it }
            // A fresh bitmap is blank, so every stroke is repainted onto it.
            paintedCount = 0
        } else if (
            paintedCount > strokes.size ||
            (paintedCount > 0 && strokes[paintedCount - 1] !== painted)
        ) {
            drawInto(drawScope, image) { drawRect(Color.Black, blendMode = BlendMode.Clear) }
            paintedCount = 0
        }

        // Only newly finished strokes are painted. With 3 already painted and 5 in the list,
        // strokes 3 and 4 are drawn.
        if (paintedCount < strokes.size) {
            val first = paintedCount
            drawInto(drawScope, image) {
                for (i in first until strokes.size) drawStroke(strokes[i])
            }
            paintedCount = strokes.size
        }

        // An empty list leaves this null with a count of 0, so no divergence check runs next time.
        painted = strokes.lastOrNull()
        return image
    }

    private fun drawInto(
        drawScope: DrawScope,
        image: ImageBitmap,
        block: DrawScope.() -> Unit,
    ) {
        // Points the reused scope at a canvas over the bitmap, with the
        // density and layout direction of the on-screen scope.
        val density = Density(drawScope.density, drawScope.fontScale)
        val layoutDirection = drawScope.layoutDirection
        val canvas = Canvas(image)
        val size = Size(image.width.toFloat(), image.height.toFloat())

        scope.draw(density, layoutDirection, canvas, size, block)
    }
}
