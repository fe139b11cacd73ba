/*
 * Shows msgFileFailed on the snackbar host, suspending until the snackbar is dismissed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState

suspend fun showFileFailedSnackbar(
    snackbar: SnackbarHostState,
    msgFileFailed: String,
) {
    snackbar.showSnackbar(msgFileFailed)
}
