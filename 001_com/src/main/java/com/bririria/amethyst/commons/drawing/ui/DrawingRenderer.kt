package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale

import com.bririria.amethyst.commons.drawing.DrawingReplay
import com.bririria.amethyst.commons.drawing.DrawingStroke
import com.bririria.amethyst.commons.drawing.DrawingTool

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

internal val GLUE_STRIP = Color(0x0B000000)
internal val RULE = Color(0xFFBCD0E6)
internal val MARGIN = Color(0xFFE6A3A0)
internal val GRID_LINE = Color(0xFFD3DFEC)
internal val DOT = Color(0xFFC9C0AD)
internal val SMUDGE = Color(0x08FFFFFF)

/**
 * The pencil line is 0.4 of the pen width but never under 1 px; a 10 px pen draws a 4 px pencil
 * line.
 */
private const val PENCIL_SCALE = 0.4f

private const val PENCIL_ALPHA = 0.75f

/**
 * The eraser is wider than the pen; a 10 px pen erases a 16 px band.
 */
private const val ERASER_SCALE = 1.6f

/**
 * The spray radius scales with the pen; a 10 px pen scatters dots up to 15 px from each point.
 */
private const val SPRAY_SPREAD = 1.5f

/**
 * The dot size is a fraction of the canvas width, not of the pen; a 1000 px canvas gives 5 px
 * dots.
 */
private const val SPRAY_DOT = 0.005f

private const val SPRAY_DOTS_PER_POINT = 14

private const val SPRAY_ALPHA = 0.55f

/**
 * Sizes are fractions of [DrawScope.size]`.width`. [timeMs] cuts strokes
 * mid-draw for replay; the default draws the finished drawing.
 */
fun DrawScope.drawDrawing(
    background: BackgroundPainter,
    strokes: List<DrawingStroke>,
    replay: DrawingReplay? = null,
    timeMs: Long = Long.MAX_VALUE,
) {
    with(background) { drawBase() }
    // Strokes composite as a group so the eraser can punch through them; the
    // overlay lines go on top of everything.
    inStrokeLayer {
        // The index lets the replay look up this stroke's own timing. With no replay, every point
        // is drawn.
        strokes.forEachIndexed { index, stroke ->
            drawStroke(stroke, replay?.visiblePoints(index, timeMs) ?: stroke.size)
        }
    }
    with(background) { drawOverlay() }
}

/**
 * Runs [block] inside an offscreen layer covering the whole canvas.
 */
inline fun DrawScope.inStrokeLayer(block: DrawScope.() -> Unit) {
    // The eraser's Clear blend mode wipes pixels only inside this layer, so it removes strokes but
    // leaves the base drawn before it intact.
    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
    block()
    drawContext.canvas.restore()
}

/**
 * Draws one stroke (its first [points] points, for replay): the stroke itself,
 * and its mirror copy when the stroke has one.
 */
fun DrawScope.drawStroke(
    stroke: DrawingStroke,
    points: Int = stroke.size,
) {
    // Counts above the stroke size are clamped, and zero or negative counts draw nothing.
    val visible = points.coerceAtMost(stroke.size)
    if (visible <= 0) return
    drawStrokeOnce(stroke, visible)
    if (stroke.mirror) {
        // Mirror about the vertical centre line of the canvas.
        scale(-1f, 1f, Offset(size.width / 2f, 0f)) {
            // The same stroke is drawn with the same seed, so a sprayed mirror copy repeats the
            // same grain, flipped.
            drawStrokeOnce(stroke, visible)
        }
    }
}

private fun DrawScope.drawStrokeOnce(
    stroke: DrawingStroke,
    points: Int,
) {
    val w = size.width
    // The stroke width is a fraction of the canvas width, floored at 1 px; 0.004 on a 1000 px
    // canvas is 4 px.
    val penWidth = max(1f, stroke.width * w)
    when (stroke.tool) {
        DrawingTool.BRUSH -> {
            val color = Color(stroke.color)
            if (hasPressure(stroke, points)) {
                // Only strokes that actually carry pressure take the variable-
                // width path.
                drawPressureLine(stroke, points, w, penWidth, color)
            } else {
                drawSmoothLine(stroke, points, w, penWidth, color)
            }
        }
        DrawingTool.PENCIL ->
            drawSmoothLine(stroke, points, w, max(1f, penWidth * PENCIL_SCALE), Color(stroke.color).copy(alpha = PENCIL_ALPHA))
        DrawingTool.ERASER ->
            drawSmoothLine(stroke, points, w, penWidth * ERASER_SCALE, Color.Black, BlendMode.Clear)
        DrawingTool.SPRAY -> drawSpray(stroke, points, w, penWidth)
    }
}

private fun hasPressure(
    stroke: DrawingStroke,
    points: Int,
): Boolean {
    for (i in 0 until points) {
        // Exactly 0.5 means no pressure data. Only visible points are checked, so a replayed
        // stroke can switch to the pressure path once a differing point appears.
        if (stroke.pressure(i) != 0.5f) return true
    }
    return false
}

private fun DrawScope.drawSmoothLine(
    stroke: DrawingStroke,
    points: Int,
    w: Float,
    width: Float,
    color: Color,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
) {
    // Both axes scale by the width, so the coordinates are width fractions and the drawing keeps
    // its aspect ratio.
    val x0 = stroke.x(0) * w
    val y0 = stroke.y(0) * w
    if (points == 1) {
        // A tap: a dot instead of a zero-length path.
        drawCircle(color, width / 2f, Offset(x0, y0), blendMode = blendMode)
        return
    }
    val path =
        Path().apply {
            moveTo(x0, y0)
            // Sample points act as control points and the curve passes through the midpoints
            // between them. With two points the loop is empty and the result is a straight line.
            for (i in 1 until points - 1) {
                val cx = stroke.x(i) * w
                val cy = stroke.y(i) * w
                val mx = (cx + stroke.x(i + 1) * w) / 2f
                val my = (cy + stroke.y(i + 1) * w) / 2f
                quadraticTo(cx, cy, mx, my)
            }
            // The last point has no following midpoint, so a straight segment reaches it.
            lineTo(stroke.x(points - 1) * w, stroke.y(points - 1) * w)
        }
    drawPath(path, color, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = blendMode)
}

/**
 * A pressured stroke drawn segment by segment, each segment as wide as the pen
 * was at its end point. Round caps hide the joints between segments.
 */
private fun DrawScope.drawPressureLine(
    stroke: DrawingStroke,
    points: Int,
    w: Float,
    width: Float,
    color: Color,
) {
    if (points == 1) {
        val r = width * pressureScale(stroke.pressure(0)) / 2f
        drawCircle(color, r, Offset(stroke.x(0) * w, stroke.y(0) * w))
        return
    }
    // Each segment takes the pressure of its end point. The first point's pressure is used only
    // for a single-point tap.
    for (i in 1 until points) {
        drawLine(
            color = color,
            start = Offset(stroke.x(i - 1) * w, stroke.y(i - 1) * w),
            end = Offset(stroke.x(i) * w, stroke.y(i) * w),
            strokeWidth = width * pressureScale(stroke.pressure(i)),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * A pressure of 0.5 (mouse input) draws at the full pen width; a real
 * digitizer spreads from thin to fat around it.
 */
private fun pressureScale(pressure: Float): Float = 0.35f + 1.3f * pressure.coerceIn(0f, 1f)

private fun DrawScope.drawSpray(
    stroke: DrawingStroke,
    points: Int,
    w: Float,
    penWidth: Float,
) {
    // Deterministic per stroke (and per point), so a stroke sprays the same
    // grain every frame and survives replay seeks unchanged.
    val random = Random(stroke.seed)
    val radius = penWidth * SPRAY_SPREAD
    val dot = max(1f, w * SPRAY_DOT)
    // Pre-sized for exactly 14 dots per visible point.
    val pts = ArrayList<Offset>(points * SPRAY_DOTS_PER_POINT)
    for (i in 0 until points) {
        val cx = stroke.x(i) * w
        val cy = stroke.y(i) * w
        repeat(SPRAY_DOTS_PER_POINT) {
            val angle = random.nextFloat() * 2f * PI.toFloat()
            val r = sqrt(random.nextFloat()) * radius // uniform over the circle
            pts.add(Offset(cx + cos(angle) * r, cy + sin(angle) * r))
        }
    }
    drawPoints(
        points = pts,
        pointMode = PointMode.Points,
        color = Color(stroke.color).copy(alpha = SPRAY_ALPHA),
        strokeWidth = dot,
        cap = StrokeCap.Round,
    )
}
