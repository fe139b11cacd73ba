/*
 * Requests an invoice through a wallet connection and writes the outcome into Compose state. On
 * success the invoice string lands in generatedInvoice, while errors and timeouts show a snackbar
 * instead; every branch clears isGenerating.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect

internal suspend fun generateInvoice(
    paymentHandler: NwcPaymentHandler,
    nwcConnection: Nip47WalletConnect.Nip47URINorm,
    amountSats: Long,
    snackbarHostState: SnackbarHostState,
    description: MutableState<String>,
    generatedInvoice: MutableState<String?>,
    isGenerating: MutableState<Boolean>,
) {
    val result = paymentHandler.makeInvoice(
        connection = nwcConnection,
        amountMillisats = amountSats * 1000,
        description = description.value.ifBlank { null },
    )
    when (result) {
        is NwcPaymentHandler.InvoiceResult.Success -> {
            generatedInvoice.value = result.invoice
            isGenerating.value = false
        }
        is NwcPaymentHandler.InvoiceResult.Error -> {
            // showSnackbar suspends until the message is dismissed, so isGenerating stays true
            // while the error is visible, and generatedInvoice keeps its old value.
            snackbarHostState.showSnackbar("Error: ${result.message}")
            isGenerating.value = false
        }
        is NwcPaymentHandler.InvoiceResult.Timeout -> {
            snackbarHostState.showSnackbar("Invoice request timed out")
            isGenerating.value = false
        }
    }
}
