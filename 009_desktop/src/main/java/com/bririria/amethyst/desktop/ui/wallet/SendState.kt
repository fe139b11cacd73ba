package com.bririria.amethyst.desktop.ui.wallet

/** Where paying an invoice stands on the Wallet screen. */
sealed interface SendState {
    /** No payable invoice entered. */
    data object Idle : SendState

    /** [bolt11] is a lightning invoice, ready to be paid. */
    data class ReadyToPay(
        val bolt11: String,
    ) : SendState

    /** The last payment failed with [message]; [next] is the state to go on from. */
    data class Error(
        val message: String,
        val next: SendState,
    ) : SendState
}
