/*
 * Paints the backdrop of a drawing canvas through two DrawScope extensions: drawBase covers the
 * whole canvas, and drawOverlay adds a strip for glue-strip paper. A photo background is turned
 * into an ImageBitmap once, when the painter is built, and is stretched to the canvas on every
 * draw. A paper background is filled with its colour and then patterned. The pattern's spacing and
 * stroke widths are fractions of the canvas width, so the pattern scales with the canvas.
 */
package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.PaperPattern
import com.bririria.amethyst.commons.service.image.argbPixelsToImageBitmap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Renders a [DrawingBackground]. Papers are painted procedurally, while photos draw their
 * pixel buffer.
 */
class BackgroundPainter(
    val background: DrawingBackground,
) {
    /**
     * Converted once per painter so that redraws reuse the bitmap; it is null for any non-photo
     * background.
     */
    private val photo: ImageBitmap? =
        (background as? DrawingBackground.Photo)?.let {
            argbPixelsToImageBitmap(it.pixels, it.width, it.height)
        }

    fun DrawScope.drawBase() {
        val image = photo
        if (image != null) {
            // The bitmap fills the rounded canvas size whatever its aspect ratio, so a 400x300
            // photo is stretched over a 1000x1000 canvas.
            drawImage(
                image = image,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.High,
            )
            return
        }
        // With no photo bitmap, the background is cast to Paper; any other non-photo background
        // throws a ClassCastException here.
        val paper = (background as DrawingBackground.Paper).paper
        drawRect(Color(paper.background))
        val w = size.width
        when (paper.pattern) {
            PaperPattern.LINED -> {
                // On a 1000 px wide canvas, the margin sits at x=120, the rules start at y=140 and
                // repeat every 60 px, and strokes are 3 px.
                val inset = w * 0.12f
                // The max keeps strokes at least 1 px wide on narrow canvases.
                val sw = max(1f, w * 0.003f)
                var y = w * 0.14f
                while (y < size.height) {
                    drawLine(RULE, Offset(0f, y), Offset(w, y), sw)
                    y += w * 0.06f
                }
                drawLine(MARGIN, Offset(inset, 0f), Offset(inset, size.height), sw)
            }
            PaperPattern.GRID -> {
                val sw = max(1f, w * 0.002f)
                // At 1000 px, lines fall every 50 px; a line lands only strictly inside the edges,
                // so none is drawn at x=1000.
                val cell = w * 0.05f
                var x = cell
                while (x < w) {
                    drawLine(GRID_LINE, Offset(x, 0f), Offset(x, size.height), sw)
                    x += cell
                }
                var gy = cell
                while (gy < size.height) {
                    drawLine(GRID_LINE, Offset(0f, gy), Offset(w, gy), sw)
                    gy += cell
                }
            }
            PaperPattern.DOTS -> {
                val step = w * 0.05f
                // Positions are gathered first so all dots go out in one drawPoints call; at 1000
                // px the step is 50 and each dot is 8 px wide.
                val dots = mutableListOf<Offset>()
                var y = step
                while (y < size.height) {
                    var x = step
                    while (x < w) {
                        dots.add(Offset(x, y))
                        x += step
                    }
                    y += step
                }
                drawPoints(dots, PointMode.Points, DOT, max(1.5f, w * 0.008f), StrokeCap.Round)
            }
            PaperPattern.CHALKBOARD -> {
                // The fixed seed gives the same seven smudges on every redraw. Each oval is
                // centred on a random point, so it may spill past the edges.
                val rng = Random(7)
                repeat(7) {
                    val rw = w * (0.35f + rng.nextFloat() * 0.45f)
                    val rh = w * (0.15f + rng.nextFloat() * 0.2f)
                    drawOval(
                        SMUDGE,
                        topLeft = Offset(rng.nextFloat() * w - rw / 2, rng.nextFloat() * size.height - rh / 2),
                        size = Size(rw, rh),
                    )
                }
            }
            // Glue-strip paper has no base pattern; its strip is drawn by drawOverlay.
            PaperPattern.PLAIN, PaperPattern.GLUE_STRIP -> Unit
        }
    }

    /** Draws the glue strip across the top tenth of glue-strip paper. */
    fun DrawScope.drawOverlay() {
        val paper = (background as? DrawingBackground.Paper)?.paper ?: return
        if (paper.pattern != PaperPattern.GLUE_STRIP) return
        // A 2000 px tall canvas gets a 200 px strip.
        val stripHeight = size.height * 0.10f
        drawRect(
            color = GLUE_STRIP,
            topLeft = Offset(0f, 0f),
            size = Size(size.width, stripHeight),
        )
    }
}
