package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.bririria.amethyst.commons.blurhash.PlatformImage
import com.bririria.amethyst.commons.blurhash.toBlurhash
import com.bririria.amethyst.commons.drawing.AnimatedGifEncoder
import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.DrawingReplay
import com.bririria.amethyst.commons.drawing.DrawingStroke
import com.bririria.amethyst.commons.drawing.GifPalette
import com.bririria.amethyst.commons.drawing.RenderedDrawing
import com.bririria.amethyst.commons.service.image.encodeArgbAsPng
import com.bririria.amethyst.commons.thumbhash.toThumbhash
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.amethyst.commons.util.platformTempDirectory
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer

object DrawingExporter {
    private const val TAG = "DrawingExporter"

    /** Width of the exported GIF/PNG. Height follows the canvas background's aspect ratio. */
    const val EXPORT_WIDTH = 540

    /** Roughly how many replay frames are sampled into the shared GIF palette. */
    private const val PALETTE_SAMPLES = 12

    /**
     * Exports the drawing at the background's aspect ratio:
     * - the **animated replay** as a GIF;
     * - a **finished PNG** of the completed drawing.
     * Both temp files and the blurhash/thumbhash of the finished frame are returned.
     *
     * Runs on [Dispatchers.Default] and checks for cancellation once per rendered frame; on
     * cancellation any files already written are removed before the [CancellationException]
     * propagates.
     */
    suspend fun export(
        background: DrawingBackground,
        strokes: List<DrawingStroke>,
        onProgress: (Float) -> Unit = {},
    ): RenderedDrawing {
        var partial: RenderedDrawing? = null
        try {
            return withContext(Dispatchers.Default) {
                // withContext can still throw CancellationException after renderFiles has
                // returned, if the job was cancelled in the meantime. Assigning partial here lets
                // the catch delete files that were already written.
                renderFiles(this, background, strokes, onProgress).also { partial = it }
            }
        } catch (cancellation: CancellationException) {
            // renderFiles blocks on temp-file writes and blurhashing between cancellation
            // checkpoints; a bail-out mid-export must not leak the files already on disk.
            partial?.delete()
            throw cancellation
        }
    }

    /**
     * Builds the shared GIF palette from about [PALETTE_SAMPLES] evenly spaced timeline frames
     * (always including the first frame) followed by the finished frame, then encodes every
     * timeline frame into the GIF and the finished frame into the PNG, and writes both to temp
     * files.
     */
    internal fun renderFiles(
        coroutineScope: CoroutineScope,
        background: DrawingBackground,
        strokes: List<DrawingStroke>,
        onProgress: (Float) -> Unit,
    ): RenderedDrawing {
        /**
         * Rasterises the [renderer]'s frame at [timeMs] into [bitmap] via [scope]: each call draws onto
         * the same canvas, so no bitmap is allocated per sample. [Long.MAX_VALUE] is the finished
         * drawing.
         */
        fun render(
            scope: CanvasDrawScope,
            canvas: Canvas,
            size: Size,
            bitmap: ImageBitmap,
            pixels: IntArray,
            renderer: ReplayFrameRenderer,
            timeMs: Long,
        ) {
            // A density of 1 makes dp-based sizes in the drawing code equal to bitmap pixels.
            val density = Density(1f)
            scope.draw(density, LayoutDirection.Ltr, canvas, size) {
                with(renderer) { drawFrame(timeMs) }
            }
            // argb is shared by all render calls, so each call overwrites the previous frame's
            // pixels.
            bitmap.readPixels(pixels)
        }

        val width = EXPORT_WIDTH
        // Example: an aspect of 1.5 gives a height of 810 px for the 540 px width.
        val height = (width * background.aspect).roundToInt()
        val painter = BackgroundPainter(background)
        val bitmap = ImageBitmap(width, height)
        val canvas = Canvas(bitmap)
        val drawScope = CanvasDrawScope()
        val size = Size(width.toFloat(), height.toFloat())
        val argb = IntArray(width * height)
        val replay = DrawingReplay(strokes)
        val renderer = ReplayFrameRenderer(painter, strokes, replay)

        val timeline = replay.frameTimes
        val paletteFrames = GifPalette.Builder()
        // Stride example: 100 timeline frames give a stride of 100 / 12 = 8, so indices 0, 8, …,
        // 96 are sampled, which is 13 frames. With fewer than 12 frames the stride stays 1 and
        // every frame is sampled. An empty timeline samples nothing, so the palette comes from the
        // finished frame alone.
        val stride = maxOf(1, timeline.size / PALETTE_SAMPLES)
        for (i in timeline.indices step stride) {
            coroutineScope.ensureActive()
            render(drawScope, canvas, size, bitmap, argb, renderer, timeline[i])
            paletteFrames.add(argb)
        }
        // Long.MAX_VALUE renders the completed drawing. Adding it to the palette ensures the
        // colours of the last state are available.
        render(drawScope, canvas, size, bitmap, argb, renderer, Long.MAX_VALUE)
        // Copied, not referenced: `argb` is reused by the encoding pass below, which would
        // overwrite the finished frame.
        val finished = argb.copyOf()
        paletteFrames.add(finished)

        // Every GIF frame is quantised against this one palette, so frames cannot introduce
        // colours the sampled frames lacked.
        val encoder = AnimatedGifEncoder(width, height, paletteFrames.build())
        for (i in timeline.indices) {
            coroutineScope.ensureActive()
            render(drawScope, canvas, size, bitmap, argb, renderer, timeline[i])
            encoder.addFrame(argb, replay.frameDelayCs(i))
            // Progress covers only the GIF encoding pass. It reaches 1.0 before PNG encoding,
            // hashing and file writes, and it is never reported for an empty timeline.
            onProgress((i + 1f) / timeline.size)
        }
        val gifBytes = encoder.finish()

        // The finished frame is reused as the PNG and blurhash/thumbhash source, so the final frame
        // is not re-rendered.
        val stillPng = encodeArgbAsPng(finished, width, height)
        val blurHashImage = PlatformImage.create(finished, width, height)
        // Hash failures are logged and become null; they never fail the export.
        val blurhash = runCatching { blurHashImage.toBlurhash() }
            .onFailure { Log.w(TAG, "Could not blurhash the drawing", it) }
            .getOrNull()
        val thumbhash = runCatching { blurHashImage.toThumbhash() }
            .onFailure { Log.w(TAG, "Could not thumbhash the drawing", it) }
            .getOrNull()

        // One id names both files, so the GIF and PNG of one export share a suffix.
        val id = RandomInstance.randomChars(12)
        val gifFile = platformTempDirectory.resolve("amethyst_drawing_$id.gif")
        val stillFile = platformTempDirectory.resolve("amethyst_drawing_$id.png")
        // Built before the writes so that delete() covers both paths, including a GIF written
        // before the PNG write failed.
        val rendered = RenderedDrawing(gifFile, stillFile, width, height, blurhash, thumbhash)
        try {
            platformFileSystem.sink(gifFile).buffer().use { it.write(gifBytes) }
            platformFileSystem.sink(stillFile).buffer().use { it.write(stillPng) }
        } catch (error: Exception) {
            // A failed write must not leave partial files behind.
            rendered.delete()
            throw error
        }
        Log.d(TAG) {
            "Drawing exported: ${timeline.size} frames, GIF ${gifBytes.size} B, PNG ${stillPng.size} B"
        }
        return rendered
    }

    /**
     * Renders only the finished drawing (no animation) into a PNG temp file and returns its path.
     * On failure or cancellation the partial temp file is removed.
     */
    suspend fun writeStill(background: DrawingBackground, strokes: List<DrawingStroke>): Path {
        // Resolved outside the try so the catch can delete the same path.
        val file = platformTempDirectory.resolve("amethyst_drawing_still_${RandomInstance.randomChars(12)}.png")
        try {
            withContext(Dispatchers.Default) {
                val width = EXPORT_WIDTH
                val height = (width * background.aspect).roundToInt()
                val pixels = renderFinished(background, strokes, width, height)
                val png = encodeArgbAsPng(pixels, width, height)
                platformFileSystem.sink(file).buffer().use { it.write(png) }
            }
            return file
        } catch (error: Throwable) {
            // A cancelled or failed render must not leave a half-written PNG in the temp directory.
            platformFileSystem.delete(file)
            throw error
        }
    }

    /** The finished drawing rendered at [width] x [height] and read back as ARGB pixels. */
    internal fun renderFinished(
        background: DrawingBackground,
        strokes: List<DrawingStroke>,
        width: Int,
        height: Int,
    ): IntArray {
        // Same scale and layout direction as renderFiles, so the still matches the GIF's last
        // frame size.
        val density = Density(1f)
        val painter = BackgroundPainter(background)
        val drawScope = CanvasDrawScope()
        val bitmap = ImageBitmap(width, height)
        val canvas = Canvas(bitmap)

        drawScope.draw(density, LayoutDirection.Ltr, canvas, Size(width.toFloat(), height.toFloat())) {
            drawDrawing(painter, strokes)
        }

        val argb = IntArray(width * height)
        bitmap.readPixels(argb)
        return argb
    }
}
