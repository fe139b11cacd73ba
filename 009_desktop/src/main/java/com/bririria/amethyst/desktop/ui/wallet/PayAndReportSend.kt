/*
 * Pays the bolt11 invoice held by a ready-to-pay send state and reports the outcome. Success is
 * handed to the caller's callback, while errors and timeouts become an error send state.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect

internal suspend fun payAndReportSend(
    paymentHandler: NwcPaymentHandler,
    state: SendState.ReadyToPay,
    nwcConnection: Nip47WalletConnect.Nip47URINorm,
    onSuccess: () -> Unit,
    sendState: MutableState<SendState>,
) {
    val result = paymentHandler.payInvoice(
        bolt11 = state.bolt11,
        connection = nwcConnection,
    )
    when (result) {
        is NwcPaymentHandler.PaymentResult.Success -> {
            onSuccess()
        }
        is NwcPaymentHandler.PaymentResult.Error -> {
            // Both failure branches pass SendState.Idle as the state to return to; on success
            // sendState is not written here.
            sendState.value = SendState.Error(result.message, SendState.Idle)
        }
        is NwcPaymentHandler.PaymentResult.Timeout -> {
            sendState.value = SendState.Error("Payment timed out", SendState.Idle)
        }
    }
}
