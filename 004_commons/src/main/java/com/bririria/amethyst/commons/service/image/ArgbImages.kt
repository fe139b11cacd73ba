/*
 * Turns ARGB pixel arrays into a Compose ImageBitmap or into PNG bytes, both through the one
 * BufferedImage that argbImage builds.
 */
package com.bririria.amethyst.commons.service.image

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private fun argbImage(
    pixels: IntArray,
    width: Int,
    height: Int,
): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
        // With a scan size of width, pixel (x, y) is read from pixels[y * width + x]. For a 2 × 2
        // image, indices 0 and 1 form the top row, and the array needs at least width × height
        // entries.
        setRGB(0, 0, width, height, pixels, 0, width)
    }

/** A [width] × [height] bitmap from ARGB [pixels], row by row. */
fun argbPixelsToImageBitmap(
    pixels: IntArray,
    width: Int,
    height: Int,
): ImageBitmap = argbImage(pixels, width, height).toComposeImageBitmap()

/** PNG file bytes of a [width] × [height] picture given as ARGB [pixels], row by row. */
fun encodeArgbAsPng(
    pixels: IntArray,
    width: Int,
    height: Int,
): ByteArray {
    val out = ByteArrayOutputStream()
    ImageIO.write(argbImage(pixels, width, height), "png", out)
    return out.toByteArray()
}
