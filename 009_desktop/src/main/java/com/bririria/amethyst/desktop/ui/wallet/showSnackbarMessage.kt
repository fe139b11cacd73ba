/*
 * Shows the given text in a snackbar, suspending the caller until it is dismissed.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
