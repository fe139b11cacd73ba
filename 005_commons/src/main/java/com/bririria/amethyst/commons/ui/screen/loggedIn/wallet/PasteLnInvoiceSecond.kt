/*
 * Reads clipboard text into an invoice state, just like pasteLnInvoiceFirst.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.getText

internal suspend fun pasteLnInvoiceSecond(
    clipboard: Clipboard,
    invoice: MutableState<String>,
    
) {
    // Only non-null text replaces the current invoice value.
    clipboard.getText()?.let { invoice.value = it }
}
