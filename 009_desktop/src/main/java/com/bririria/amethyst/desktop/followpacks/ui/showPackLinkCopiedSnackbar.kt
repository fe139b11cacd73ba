/*
 * Shows a fixed pack-link-copied message on the given snackbar host, suspending until the snackbar
 * is dismissed.
 */
package com.bririria.amethyst.desktop.followpacks.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showPackLinkCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "Pack link copied to clipboard")
}
