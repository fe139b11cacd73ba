/*
 * Checks that `DrawingExporter.export` renders strokes into a looping GIF of the replay and a PNG
 * of the finished drawing, plus blurhash and thumbhash values. The GIF's frame count and per-frame
 * delays must match what `DrawingReplay` computes for the same strokes. Pixels are sampled at
 * spots where the paper or the red stroke is known to be. The second test cancels an export
 * partway and checks that no temporary export files are left behind.
 */
package com.bririria.amethyst.commons.drawing

import com.bririria.amethyst.commons.drawing.ui.DrawingExporter
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.amethyst.commons.util.platformTempDirectory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadata
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class DrawingExportTest {
    /** A horizontal stroke at height [y] (a fraction of the width), one point every 20 ms from [startMs]. */
    private fun stroke(
        y: Float,
        startMs: Long,
        color: Int = 0xFFE53935.toInt(),
    ) = DrawingStroke(DrawingTool.BRUSH, color, 0.03f, false, 1).apply {
        // There are 21 points running from x=0.1 to x=0.7, 20 ms apart, so each stroke spans 400
        // ms.
        for (i in 0..20) add(0.1f + i * 0.03f, y, startMs + i * 20L, DrawingStroke.NO_PRESSURE)
    }

    /**
     * Reads the frame delay, in hundredths of a second, from the GraphicControlExtension node of
     * the GIF's native metadata tree.
     */
    private fun delayCs(metadata: IIOMetadata): Int {
        val root = metadata.getAsTree("javax_imageio_gif_image_1.0") as Element
        val control = root.getElementsByTagName("GraphicControlExtension").item(0) as Element
        return control.getAttribute("delayTime").toInt()
    }

    @Test
    fun exportWritesALoopingGifOfTheReplayAndAPngOfTheFinishedDrawing() = runBlocking {
        val strokes = listOf(stroke(0.2f, 1_000), stroke(0.5f, 9_000))
        val replay = DrawingReplay(strokes)
        val rendered = DrawingExporter.export(DrawingBackground.Paper(DrawingPaper.PLAIN), strokes)
        try {
            // The output is 540 by 432 pixels, and stroke coordinates are fractions of the
            // 540-pixel width.
            assertEquals(540 to 432, rendered.width to rendered.height)
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            ImageIO.createImageInputStream(File(rendered.gif.toString())).use { input ->
                reader.input = input
                assertEquals(replay.frameTimes.size, reader.getNumImages(true))
                for (i in replay.frameTimes.indices) {
                    assertEquals(540, reader.getWidth(i))
                    assertEquals(replay.frameDelayCs(i), delayCs(reader.getImageMetadata(i)), "frame $i")
                }
                // Frame 0 is the blank paper; the last one shows the red ink.
                assertEquals(0xFFFFFF, reader.read(0).getRGB(270, 108) and 0xFFFFFF)
                val last = reader.read(replay.frameTimes.lastIndex).getRGB(270, 108)
                assertTrue((last shr 16 and 0xFF) > 180 && (last shr 8 and 0xFF) < 100, "ink in the last frame: ${last.toString(16)}")
            }
            val png = ImageIO.read(File(rendered.still.toString()))
            assertEquals(540 to 432, png.width to png.height)
            // Traced: row 400 lies below both strokes, so it stays opaque white. Row 270 is y 0.5
            // of the width, where the second stroke runs.
            assertEquals(0xFFFFFFFF.toInt(), png.getRGB(270, 400))
            assertTrue((png.getRGB(270, 270) shr 16 and 0xFF) > 180)
            assertNotNull(rendered.blurhash)
            assertNotNull(rendered.thumbhash)
        } finally {
            // Removes the exported files whether or not the assertions passed.
            rendered.delete()
        }
    }

    @Test
    fun aCancelledExportLeavesNoFile() = runBlocking {
        // Lists the names of temporary files with the export prefix, so the sets before and after
        // can be compared.
        fun exports() = platformFileSystem.list(platformTempDirectory).map { it.name }.filter { it.startsWith("amethyst_drawing_") }.toSet()
        val before = exports()
        // Cancelled once the GIF pass is done: the PNG, the hashes and both writes run without a
        // checkpoint, so the files are on disk when the cancellation lands.
        lateinit var job: Job
        // The progress callback cancels the export's own job once progress reaches 1.
        val export = async { DrawingExporter.export(DrawingBackground.Paper(DrawingPaper.GRID), listOf(stroke(0.3f, 0))) { if (it >= 1f) job.cancel() } }
        // The async body does not run until runBlocking's thread suspends at `await`, so `job` is
        // assigned before the callback can read it.
        job = export
        assertFailsWith<CancellationException> { export.await() }
        // The temporary directory must hold the same export files as before, so cancelled output
        // was removed.
        assertEquals(before, exports())
    }
}
