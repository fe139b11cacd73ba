/*
 * Declares how the app shares a picture it made, either as a PNG file or through the platform's
 * share path. It also holds AWT helpers: a clipboard transferable for a single image, PNG encoding
 * of a Compose bitmap, and conversion of any AWT image into a drawable buffered image.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import com.bririria.amethyst.commons.service.uploads.MediaUri
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Shares a picture the app made: to a PNG file, and to the platform's share sheet or clipboard. */
interface ImageSharer {
    val canShare: Boolean

    /** True where [share] opens a system share sheet (not on the JVM, which copies to the clipboard). */
    val opensShareSheet: Boolean

    suspend fun writePng(image: ImageBitmap): MediaUri

    suspend fun share(
        image: ImageBitmap,
        chooserTitle: String,
    ): Boolean
}

/** An image on the AWT clipboard. */
class ImageTransferable(
    private val image: Image,
) : Transferable {
    /**
     * Only the standard image flavor is offered, so clipboard readers asking for text or files get
     * nothing from this object.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

    /**
     * Any other flavor throws UnsupportedFlavorException, which matches isDataFlavorSupported, so
     * a reader should check support before asking for data.
     */
    override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.imageFlavor) image else throw UnsupportedFlavorException(flavor)
}

/** This bitmap's PNG file bytes. */
fun ImageBitmap.encodePng(): ByteArray {
    // The bitmap is converted to an AWT image and written as PNG into an in-memory stream, so the
    // whole file is held in memory before its bytes are returned.
    val out = ByteArrayOutputStream()
    ImageIO.write(toAwtImage(), "png", out)
    return out.toByteArray()
}

/** [image] as a drawable [BufferedImage] (clipboard images may be any AWT image). */
fun Image.toBufferedImage(): BufferedImage =
    this as? BufferedImage ?: BufferedImage(getWidth(null), getHeight(null), BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().apply { drawImage(this@toBufferedImage, 0, 0, null); dispose() } }
