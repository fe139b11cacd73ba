/*
 * Turns picture bytes into a photo background using the JDK's ImageIO on the Default dispatcher,
 * so decoding stays off the caller's thread; the context is accepted but not read.
 */
package com.bririria.amethyst.commons.drawing.ui

import coil3.PlatformContext
import com.bririria.amethyst.commons.drawing.DrawingBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Decodes a picture file into a [DrawingBackground.Photo]. */
object PhotoBackgroundLoader {
    /** The photo in [bytes], or `null` when they hold no picture this machine can read. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun load(
        context: PlatformContext,
        bytes: ByteArray,
    ): DrawingBackground.Photo? =
        withContext(Dispatchers.Default) {
            // ImageIO.read returns null when no installed reader knows the format, and that null
            // becomes the result.
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return@withContext null
            val width = image.width
            val height = image.height
            // getRGB packs ARGB ints with a scan size of width, so row y begins at index y ×
            // width.
            DrawingBackground.Photo(image.getRGB(0, 0, width, height, null, 0, width), width, height)
        }
}
