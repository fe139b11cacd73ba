/*
 * Shows the caller's triggered text in a snackbar, suspending until that snackbar is dismissed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTriggeredSnackbar(
    snackbar: SnackbarHostState,
    msgTriggered: String,
) {
    snackbar.showSnackbar(msgTriggered)
}
