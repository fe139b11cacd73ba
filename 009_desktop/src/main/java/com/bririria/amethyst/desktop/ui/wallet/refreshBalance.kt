/*
 * Fetches the wallet balance into UI state, or shows a snackbar on error or timeout, then clears
 * the loading flag.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect

internal suspend fun refreshBalance(
    paymentHandler: NwcPaymentHandler,
    nwcConnection: Nip47WalletConnect.Nip47URINorm,
    snackbarHostState: SnackbarHostState,
    balanceSats: MutableState<Long?>,
    isLoadingBalance: MutableState<Boolean>,
) {
    when (val result = paymentHandler.getBalance(nwcConnection)) {
        is NwcPaymentHandler.BalanceResult.Success -> balanceSats.value = result.balanceMsats / 1000
        is NwcPaymentHandler.BalanceResult.Error -> snackbarHostState.showSnackbar("Balance error: ${result.message}")
        is NwcPaymentHandler.BalanceResult.Timeout -> snackbarHostState.showSnackbar("Balance request timed out")
    }
    // Reached only after any snackbar is dismissed, since showSnackbar suspends until then.
    isLoadingBalance.value = false
}
