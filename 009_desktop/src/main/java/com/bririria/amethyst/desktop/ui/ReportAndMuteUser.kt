/*
 * Reports a user through the account, then hides them, and shows a snackbar message for success or
 * failure.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.material3.SnackbarHostState

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip56Reports.ReportType

suspend fun reportAndMuteUser(
    iAccount: Account,
    pubKeyHex: String,
    type: ReportType,
    comment: String,
    profileSnackbar: SnackbarHostState?,
) {
    // If report throws, hideUser is skipped. A null profileSnackbar suppresses both messages.
    try {
        iAccount.report(pubKeyHex, type, comment)
        iAccount.hideUser(pubKeyHex)
        profileSnackbar?.showSnackbar("Reported & muted")
    } catch (e: Exception) {
        profileSnackbar?.showSnackbar("Report failed: ${e.message}")
    }
}
