package com.bririria.amethyst.desktop.ui.qrcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the system clipboard on IO via [readClipboardForQr] and hands what it finds to [submit]:
 * text is passed on as is, a picture is decoded as a QR code on IO first.
 *
 * An empty clipboard shows [clipboardEmpty] and a picture without a readable code shows
 * [noCodeInImage], both through [setNotice]. [setBusy] is always reset to `false` when this
 * returns or throws.
 */
public suspend fun pasteAndDecodeQrClipboard(
    submit: (String) -> Unit,
    noCodeInImage: String,
    clipboardEmpty: String,
    setNotice: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // A null outcome means the clipboard held neither text nor a picture.
        when (val outcome = withContext(Dispatchers.IO) { readClipboardForQr() }) {
            null -> setNotice(clipboardEmpty)
            is QrClip.Text -> submit(outcome.text)
            is QrClip.Picture -> {
                // Decoding switches to IO again because the clipboard read above has already
                // returned to the caller's context.
                val decoded = withContext(Dispatchers.IO) { decodeQrCode(outcome.image) }
                if (decoded == null) {
                    setNotice(noCodeInImage)
                } else {
                    submit(decoded)
                }
            }
        }
    } finally {
        setBusy(false)
    }
}
