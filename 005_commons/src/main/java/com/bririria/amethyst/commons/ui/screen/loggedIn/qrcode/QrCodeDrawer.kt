/*
 * Draws a string as a QR code. The ZXing matrix is encoded once per contents value, and each dark
 * module is painted as a square on a white canvas.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** [contents] as a QR code (ZXing), black modules on white. */
@Composable
fun QrCodeDrawer(
    contents: String,
    modifier: Modifier = Modifier,
) {
    // Width and height 0 make ZXing return the code at its own size: one matrix cell per module,
    // plus the 2-module margin on each side.
    val matrix = remember(contents) { QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2)) }
    Canvas(modifier.background(Color.White)) {
        // Square cells fit the smaller side. A 25-cell matrix on a 250 by 300 canvas gives 10-unit
        // cells, drawn from the top-left corner, so the spare height stays empty.
        val cell = minOf(size.width / matrix.width, size.height / matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
