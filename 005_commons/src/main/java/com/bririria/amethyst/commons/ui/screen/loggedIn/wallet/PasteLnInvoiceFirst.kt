/*
 * Suspending helper that fills an invoice state with the clipboard's text.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.getText

internal suspend fun pasteLnInvoiceFirst(clipboard: Clipboard, invoice: MutableState<String>) {
    // Null clipboard text leaves the invoice value unchanged.
    clipboard.getText()?.let { invoice.value = it }
}
