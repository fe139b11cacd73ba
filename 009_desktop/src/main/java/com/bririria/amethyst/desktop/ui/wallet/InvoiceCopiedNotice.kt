/*
 * Shows a fixed confirmation snackbar and suspends until it is dismissed.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvoiceCopiedNotice(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Invoice copied!")
}
