/*
 * Models the send-token flow as four states: Idle, Working while the mint swaps, Ready with the
 * token to hand over, and Failed with the message to show.
 */
package com.bririria.amethyst.commons.wallet

/** Where sending ecash as a token stands: nothing asked, the mint swapping, the token to hand over, or why it failed. */
sealed interface CashuSendTokenFlowState {
    data object Idle : CashuSendTokenFlowState

    data object Working : CashuSendTokenFlowState

    data class Ready(
        val token: String,
    ) : CashuSendTokenFlowState

    data class Failed(
        val message: String,
    ) : CashuSendTokenFlowState
}
