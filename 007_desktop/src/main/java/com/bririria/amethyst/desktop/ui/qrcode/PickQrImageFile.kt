package com.bririria.amethyst.desktop.ui.qrcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user pick an image file via [pickImageFile], then reads it and decodes a QR code from it
 * on IO via [decodeQrCode] and passes the decoded text to [submit]. A chosen image without a
 * readable code shows [noCodeInImage] through [setNotice]; a cancelled pick does nothing.
 *
 * [setBusy] is always reset to `false` when this returns or throws.
 */
public suspend fun pickAndDecodeQrImage(
    pickTitle: String,
    noCodeInImage: String,
    submit: (String) -> Unit,
    setNotice: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // A cancelled pick returns here without any notice, and the finally block still clears
        // busy.
        val file = pickImageFile(pickTitle) ?: return
        val decoded =
            withContext(Dispatchers.IO) {
                // An unreadable file yields null, so it gets the same no-code notice as an image
                // without a code.
                val image = readImageFile(file) ?: return@withContext null
                decodeQrCode(image)
            }
        if (decoded == null) {
            setNotice(noCodeInImage)
        } else {
            submit(decoded)
        }
    } finally {
        setBusy(false)
    }
}
