/*
 * A two-value result that a scan handler gives back after it receives a scanned string.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode

/** What the app did with a scanned string: acted on it, or found nothing it can do with it. */
enum class ScanOutcome {
    Handled,
    NotSupported,
}
