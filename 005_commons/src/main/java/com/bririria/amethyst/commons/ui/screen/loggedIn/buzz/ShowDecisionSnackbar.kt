/*
 * Shows one of three caller-supplied messages in a snackbar, chosen by whether the decision call
 * succeeded and whether it granted.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDecisionSnackbar(
    snackbar: SnackbarHostState,
    ok: Boolean,
    grant: Boolean,
    msgApproved: String,
    msgDenied: String,
    msgDecisionFailed: String,
) {
    snackbar.showSnackbar(
        if (ok && grant) {
            msgApproved
        } else if (ok) {
            msgDenied
        } else {
            // Reached whenever ok is false, whatever grant is.
            msgDecisionFailed
        },
    )
}
