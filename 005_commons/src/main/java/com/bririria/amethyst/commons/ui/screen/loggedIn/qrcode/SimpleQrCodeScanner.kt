/*
 * Adapts the desktop QR scanner dialog to a plain callback that gets the scanned text, or null on
 * dismiss.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode

import androidx.compose.runtime.Composable
import com.bririria.amethyst.desktop.ui.qrcode.DesktopQrScannerDialog

/** Scans one QR code with the desktop's scanner dialog; [onScan] gets its text, or null when the dialog is closed. */
@Composable
fun SimpleQrCodeScanner(onScan: (String?) -> Unit) {
    // Every scan reports Handled, whatever onScan does with the text.
    DesktopQrScannerDialog(
        onDismiss = { onScan(null) },
        onScan = {
            onScan(it)
            ScanOutcome.Handled
        },
    )
}
