/*
 * Lets the user scan a QR code on desktop by picking an image file or pasting from the system
 * clipboard, then passes the decoded text to the caller's onScan. File reading and ZXing decoding
 * run off the main thread. A shared busy flag disables both buttons while either job runs.
 * onScan's result picks the path: Handled closes the dialog, while NotSupported classifies the
 * text and shows ScanOutcomeSheet, whose actions can open it, copy it or resubmit an npub.
 */
package com.bririria.amethyst.desktop.ui.qrcode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.bririria.amethyst.commons.qrcode.ScannedPayload
import com.bririria.amethyst.commons.qrcode.classifyScannedPayload
import com.bririria.amethyst.commons.qrcode.ui.ScanOutcomeSheet
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.qr_paste_clipboard
import com.bririria.amethyst.commons.resources.qr_pick_from_file
import com.bririria.amethyst.commons.resources.qr_scanner_clipboard_empty
import com.bririria.amethyst.commons.resources.qr_scanner_close
import com.bririria.amethyst.commons.resources.qr_scanner_desktop_hint
import com.bririria.amethyst.commons.resources.qr_scanner_no_code_in_image
import com.bririria.amethyst.commons.resources.qr_scanner_scan_image
import com.bririria.amethyst.commons.resources.qr_scanner_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.ScanOutcome
import com.bririria.quartz.utils.Log

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.CancellationException

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image

@Composable
fun DesktopQrScannerDialog(
    onDismiss: () -> Unit,
    onScan: (String) -> ScanOutcome,
) {
    // rememberUpdatedState lets lambdas that are remembered once, such as submit, still call the
    // newest onScan and onDismiss passed in on later recompositions.
    val currentOnScan by rememberUpdatedState(onScan)
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val uriHandler = LocalUriHandler.current
    // notice is the red error line under the hint. Each submit clears it, and a failed decode or
    // an empty clipboard sets it.
    var notice by remember { mutableStateOf<String?>(null) }
    // A non-null payload here makes the outcome sheet compose on top of the dialog.
    val rejected = remember { mutableStateOf<ScannedPayload?>(null) }
    var busy by remember { mutableStateOf(false) }
    // handled turns true on the first Handled result and makes submit ignore every later scan. A
    // second pick or paste that finishes afterwards therefore cannot call onScan or dismiss again.
    var handled by remember { mutableStateOf(false) }
    val pickTitle = stringRes(Res.string.qr_scanner_scan_image)
    val noCodeInImage = stringRes(Res.string.qr_scanner_no_code_in_image)
    val clipboardEmpty = stringRes(Res.string.qr_scanner_clipboard_empty)

    val submit: (String) -> Unit = remember {
        { scanned: String ->
            if (!handled) {
                // Trimming drops surrounding whitespace, such as a trailing newline on pasted
                // text, before the text reaches onScan and classifyScannedPayload.
                val text = scanned.trim()
                notice = null
                when (currentOnScan(text)) {
                    ScanOutcome.Handled -> {
                        handled = true
                        currentOnDismiss()
                    }

                    // NotSupported keeps the dialog open and stores the classified payload, which
                    // brings up the sheet below.
                    ScanOutcome.NotSupported -> rejected.value = classifyScannedPayload(text)
                }
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringRes(Res.string.qr_scanner_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringRes(Res.string.qr_scanner_desktop_hint))
                notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The handler is remembered with the values it captures as keys, so it is rebuilt
                // when a string or submit changes. busy is set before launch and reset in finally,
                // so the buttons come back if the picker is cancelled, decoding fails or the
                // coroutine is cancelled.
                val onPick = remember(scope, pickTitle, noCodeInImage, submit) {
                    {
                        busy = true
                        scope.launch {
                            try {
                                // pickImageFile blocks until the native dialog closes, so it runs
                                // on IO. A null file means the user cancelled, and nothing
                                // changes, not even the notice.
                                val file = withContext(Dispatchers.IO) { pickImageFile(pickTitle) }
                                if (file != null) {
                                    // Reading and decoding share one IO hop. An unreadable file
                                    // yields null and is reported the same way as an image with no
                                    // QR code.
                                    val decoded = withContext(Dispatchers.IO) { readImageFile(file)?.let { decodeQrCode(it) } }
                                    if (decoded != null) {
                                        submit(decoded)
                                    } else {
                                        notice = noCodeInImage
                                    }
                                }
                            } finally {
                                busy = false
                            }
                        }
                        // scope.launch returns a Job, so this trailing Unit gives the lambda the
                        // () -> Unit type that onClick expects.
                        Unit
                    }
                }
                TextButton(onClick = onPick, enabled = !busy) { Text(stringRes(Res.string.qr_pick_from_file)) }
                val onPaste = remember(scope, submit, noCodeInImage, clipboardEmpty) {
                    {
                        busy = true
                        scope.launch {
                            try {
                                // Text is submitted without decoding, and a picture is decoded on
                                // Default. Null covers an empty clipboard, blank text, other
                                // content and read errors, and shows the clipboard-empty notice.
                                when (val clip = withContext(Dispatchers.IO) { readClipboardForQr() }) {
                                    is QrClip.Text -> submit(clip.text)

                                    is QrClip.Picture -> {
                                        val decoded = withContext(Dispatchers.Default) { decodeQrCode(clip.image) }
                                        if (decoded != null) {
                                            submit(decoded)
                                        } else {
                                            notice = noCodeInImage
                                        }
                                    }

                                    null -> notice = clipboardEmpty
                                }
                            } finally {
                                busy = false
                            }
                        }
                        Unit
                    }
                }
                TextButton(onClick = onPaste, enabled = !busy) { Text(stringRes(Res.string.qr_paste_clipboard)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringRes(Res.string.qr_scanner_close)) }
        },
    )

    rejected.value?.let { payload ->
        val onClear = remember { { rejected.value = null; Unit } }
        val onOpenUri = remember(uriHandler) {
            { url: String ->
                rejected.value = null
                // runCatching swallows a failure to open the link, and the dialog is dismissed
                // either way.
                runCatching { uriHandler.openUri(url) }
                currentOnDismiss()
                Unit
            }
        }
        val onCopy = remember(scope, clipboard) {
            { text: String ->
                rejected.value = null
                // setClipEntry is a suspend call, so it is launched in the dialog's scope. The
                // dialog stays open after copying.
                scope.launch { clipboard.setClipEntry(ClipEntry(StringSelection(text))) }
                Unit
            }
        }
        // The npub goes back through submit and so through onScan again. If it is still
        // NotSupported, the sheet reappears with a fresh classification.
        val onNpub = remember(submit) { { npub: String -> rejected.value = null; submit(npub); Unit } }
        ScanOutcomeSheet(
            payload = payload,
            onClear = onClear,
            onOpenUri = onOpenUri,
            onCopyToClipboard = onCopy,
            onAddFollowNpub = onNpub,
        )
    }
}

// --- file pick / decode -----------------------------------------------------------------------

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

/**
 * The filter keeps names whose text after the last dot, lowercased, is a listed extension.
 * "Photo.JPG" passes as "jpg", while a name with no dot gives "" and is hidden.
 */
internal fun pickImageFile(title: String): File? {
    val dialog =
        FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
            filenameFilter =
                FilenameFilter { _, name ->
                    name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS
                }
        }
    // FileDialog is modal, so this call blocks until the user closes it. Only the first selected
    // file is returned, and it is null on cancel.
    dialog.isVisible = true
    return dialog.files?.firstOrNull()
}

/**
 * ImageIO is tried first. If it returns null or throws, the raw bytes are decoded with Skia and
 * converted through a Compose ImageBitmap to an AWT image. A failure there is logged and gives
 * null.
 */
internal fun readImageFile(file: File): BufferedImage? =
    try {
        runCatching { ImageIO.read(file) }.getOrNull()
            ?: Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap().toAwtImage()
    } catch (e: Exception) {
        Log.w(TAG, "Could not read the picture to scan", e)
        null
    }

internal fun readClipboardForQr(): QrClip? =
    try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        when {
            // The image flavor is checked first, so a clipboard offering both an image and text is
            // decoded as a picture.
            clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) ->
                (clipboard.getData(DataFlavor.imageFlavor) as? java.awt.Image)?.let { QrClip.Picture(it.toBufferedImage()) }

            // Blank text is treated the same as an empty clipboard and returns null.
            clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) ->
                (clipboard.getData(DataFlavor.stringFlavor) as? String)?.takeIf { it.isNotBlank() }?.let(QrClip::Text)

            else -> null
        }
    } catch (e: Exception) {
        // CancellationException is rethrown rather than logged, so coroutine cancellation still
        // propagates out of withContext.
        if (e is CancellationException) throw e
        Log.w(TAG, "Could not read the clipboard", e)
        null
    }

/**
 * A BufferedImage is returned as is. Any other AWT image is drawn into a new ARGB copy of its
 * reported size.
 */
private fun java.awt.Image.toBufferedImage(): BufferedImage {
    if (this is BufferedImage) return this
    val copy = BufferedImage(getWidth(null), getHeight(null), BufferedImage.TYPE_INT_ARGB)
    val g = copy.createGraphics()
    g.drawImage(this, 0, 0, null)
    g.dispose()
    return copy
}

private const val TAG = "DesktopQrScanner"

// --- ZXing decoding ---------------------------------------------------------------------------

fun decodeQrCode(image: BufferedImage): String? {
    val width = image.width
    val height = image.height
    // An empty image returns null before getRGB is called.
    if (width <= 0 || height <= 0) return null
    // getRGB packs the pixels row by row into ARGB ints with a scanline stride of width. For
    // example, a 200×100 image gives 20000 ints.
    val routes = image.getRGB(0, 0, width, height, null, 0, width)
    val source = RGBLuminanceSource(width, height, routes)
    val reader = QRCodeReader()
    // TRY_HARDER spends more time searching, and limiting the formats to QR_CODE keeps the reader
    // to that one format.
    val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
    // The normal luminance is tried first and the inverted one second, so light-on-dark codes also
    // decode. The inverted candidate is only decoded when the first attempt throws
    // ReaderException, and null means neither attempt found a code.
    return listOf(source, source.invert()).firstNotNullOfOrNull { candidate ->
        try {
            reader.decode(BinaryBitmap(HybridBinarizer(candidate)), hints).text
        } catch (_: ReaderException) {
            null
        }
    }
}
