/*
 * Shows the caller's trigger-failure text in a snackbar, suspending until that snackbar is
 * dismissed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTriggerFailedSnackbar(
    snackbar: SnackbarHostState,
    msgTriggerFailed: String,
) {
    snackbar.showSnackbar(msgTriggerFailed)
}
