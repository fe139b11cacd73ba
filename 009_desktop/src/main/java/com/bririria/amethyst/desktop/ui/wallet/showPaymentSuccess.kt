/*
 * Shows a fixed payment-success snackbar, suspending until it is dismissed.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPaymentSuccess(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Payment successful!")
}
