/*
 * Carries clipboard content to the QR scanner as either text or an image, matched exhaustively
 * through the sealed type.
 */
package com.bririria.amethyst.desktop.ui.qrcode

import java.awt.image.BufferedImage

/** What the clipboard held for the QR scanner: text to use as is, or a picture to decode. */
sealed interface QrClip {
    data class Text(
        val text: String,
    ) : QrClip

    data class Picture(
        val image: BufferedImage,
    ) : QrClip
}
