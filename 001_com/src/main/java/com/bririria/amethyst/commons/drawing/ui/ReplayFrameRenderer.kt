package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.bririria.amethyst.commons.drawing.DrawingReplay
import com.bririria.amethyst.commons.drawing.DrawingStroke
import kotlin.math.roundToInt

/**
 * Paints one frame of a [DrawingReplay]: the cached base, the strokes already fully revealed, the
 * stroke still being drawn, and the painter's [overlay][BackgroundPainter.drawOverlay] on top.
 *
 * Layers are kept between frames so each frame redraws only what it must:
 * - the **base** is cached once and rebuilt only when the canvas size changes;
 * - **done** holds the strokes finished in earlier frames, each painted into it exactly once;
 * - the in-progress stroke is re-stamped every frame above the cached layers.
 *
 * A seek backwards (the loop wrapping, for instance) can't un-commit strokes from the bitmap, so the
 * done layer is cleared and refilled starting from the first stroke.
 */
class ReplayFrameRenderer(
    private val painter: BackgroundPainter,
    private val strokes: List<DrawingStroke>,
    private val replay: DrawingReplay,
) {
    private val scope = CanvasDrawScope()
    private var base: ImageBitmap? = null
    private var done: ImageBitmap? = null
    private var doneCount = 0
    /**
     * Starting at the minimum means the first frame can never count as a backward seek.
     */
    private var lastTimeMs = Long.MIN_VALUE

    fun DrawScope.drawFrame(timeMs: Long) {
        // A canvas under half a pixel wide would round to 0, so this keeps each side at least 1 px
        // (0.4 becomes 1).
        val w = size.width.roundToInt().coerceAtLeast(1)
        val h = size.height.roundToInt().coerceAtLeast(1)
        val density = Density(this.density, fontScale)

        // Base layer: static, rebuilt only when the size changes.
        val baseImg =
            base?.takeIf { it.width == w && it.height == h }
                ?: ImageBitmap(w, h).also { img ->
                    paint(img, density) { painter.run { drawBase() } }
                    base = img
                    done = null // the size changed — invalidate the dependent layers too
                }

        // Done layer. Rebuild only when unbuilt, the size changed (just above), or the cursor moved
        // *backwards* (timeMs < lastTimeMs). An existing bitmap is cleared in place (drawRect + Clear)
        // instead of allocating a new one; a new ImageBitmap(w, h) is allocated only when there is none.
        var layer = done
        if (layer == null || timeMs < lastTimeMs) {
            layer =
                layer?.also { existing ->
                    paint(existing, density) { drawRect(Color.Black, blendMode = BlendMode.Clear) }
                } ?: ImageBitmap(w, h)
            done = layer
            doneCount = 0
        }
        lastTimeMs = timeMs

        // Advance the committed cursor: a stroke is "done" once fully revealed.
        val before = doneCount
        // Strokes commit strictly in order. The loop stops at the first stroke not fully shown,
        // even if later ones are, so the layering keeps the stroke order.
        while (doneCount < strokes.size && replay.visiblePoints(doneCount, timeMs) >=
            strokes[doneCount].size
        ) {
            doneCount++
        }
        // Only strokes finished since the last frame are painted, so each lands in the done layer
        // once.
        if (doneCount > before) {
            paint(layer, density) {
                for (i in before until doneCount) drawStroke(strokes[i])
            }
        }

        // Composite: base, then the committed strokes and the in-progress one through one offscreen
        // layer, then the overlay on top.
        drawImage(baseImg)
        // Committed and in-progress strokes share one offscreen layer, so a stroke's blend mode
        // acts only on other strokes and never on the base drawn beneath.
        drawContext.canvas.saveLayer(
            androidx.compose.ui.geometry.Rect(Offset.Zero, size),
            Paint(),
        )
        drawImage(layer)
        // At most one partial stroke is drawn: the one right after the committed run.
        if (doneCount < strokes.size) {
            val visible = replay.visiblePoints(doneCount, timeMs)
            if (visible > 0) drawStroke(strokes[doneCount], points = visible)
        }
        // This pairs with saveLayer and must come before the overlay, or the overlay would be
        // drawn inside the stroke layer.
        drawContext.canvas.restore()
        painter.run { drawOverlay() }
    }

    /**
     * Paints [block] into [img] through the reusable offscreen [scope]: its `drawParams` point at the
     * image's canvas (and its pixel size) for [block]'s duration, then are restored.
     */
    private fun paint(
        img: ImageBitmap,
        density: Density,
        block: DrawScope.() -> Unit,
    ) {
        val canvas = Canvas(img)
        val size = Size(img.width.toFloat(), img.height.toFloat())
        // The scope is shared across calls; draw() sets its params for block and puts the prior
        // ones back afterwards.
        scope.draw(density, LayoutDirection.Ltr, canvas, size) {
            // Save and restore stop any transform or clip left by block from leaking into the next
            // paint on this bitmap.
            canvas.save()
            block()
            canvas.restore()
        }
    }
}
