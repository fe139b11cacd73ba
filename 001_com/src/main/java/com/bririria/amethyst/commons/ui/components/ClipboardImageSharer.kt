/*
 * Shares a Compose bitmap on the desktop JVM in two independent ways. writePng encodes it to a PNG
 * temp file on the IO dispatcher and returns a media URI for that file. share converts the bitmap
 * to an AWT image and puts it on the system clipboard, reporting failure as false instead of
 * throwing.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import com.bririria.amethyst.commons.service.upload.AmethystTempDir
import com.bririria.amethyst.commons.service.uploads.MediaUri
import com.bririria.amethyst.commons.service.uploads.mediaUriOfFile
import com.bririria.quartz.utils.Log
import java.awt.HeadlessException
import java.awt.Toolkit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath

/**
 * JVM [ImageSharer]: writes a PNG into the [AmethystTempDir] and copies the
 * bitmap to the system clipboard to share. There's no system share sheet on
 * the JVM, so [opensShareSheet] is false.
 */
private object ClipboardImageSharer : ImageSharer {
    override val canShare = true
    override val opensShareSheet = false

    override suspend fun writePng(image: ImageBitmap): MediaUri =
        withContext(Dispatchers.IO) {
            val file = AmethystTempDir.createTempFile("amethyst_share_", ".png")
            // The file is removed only when the JVM exits normally, so callers can still read it
            // until then.
            file.deleteOnExit()
            file.writeBytes(image.encodePng())
            mediaUriOfFile(file.toOkioPath())
        }

    override suspend fun share(
        image: ImageBitmap,
        chooserTitle: String,
    ): Boolean {
        // Only this conversion moves to Default; the clipboard call below runs on the caller's
        // dispatcher.
        val awtImage = withContext(Dispatchers.Default) { image.toAwtImage() }
        return try {
            Toolkit
                .getDefaultToolkit()
                .systemClipboard
                .setContents(ImageTransferable(awtImage), null)
            // True means only that the clipboard accepted the image.
            true
        } catch (e: IllegalStateException) {
            // Clipboard is currently unavailable.
            Log.w("ImageSharer", "Clipboard unavailable", e)
            false
        } catch (e: HeadlessException) {
            // This is thrown when the JVM runs headless, so share reports false instead of
            // crashing.
            Log.w("ImageSharer", "No clipboard in a headless JVM", e)
            false
        }
    }
}
