/*
 * Sends a report for a user through the account and shows a snackbar message telling whether it
 * was sent or failed.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.material3.SnackbarHostState

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip56Reports.ReportType

suspend fun reportUser(
    iAccount: Account,
    pubKeyHex: String,
    type: ReportType,
    comment: String,
    profileSnackbar: SnackbarHostState?,
) {
    // Any exception from report is caught here, and a null profileSnackbar suppresses both
    // messages.
    try {
        iAccount.report(pubKeyHex, type, comment)
        profileSnackbar?.showSnackbar("Report sent")
    } catch (e: Exception) {
        profileSnackbar?.showSnackbar("Report failed: ${e.message}")
    }
}
