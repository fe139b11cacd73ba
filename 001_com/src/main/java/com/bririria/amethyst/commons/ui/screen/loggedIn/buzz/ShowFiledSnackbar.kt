package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState

/**
 * The post-publish confirmation for a filed ask on the work-request board. Worded by
 * [requireApproval]: a gated ask shows [msgFiledGated], any other ask shows [msgFiled].
 *
 * A failed send is reported by [showFileFailedSnackbar] instead.
 */
suspend fun showFiledSnackbar(
    snackbar: SnackbarHostState,
    requireApproval: Boolean,
    msgFiledGated: String,
    msgFiled: String,
) {
    // requireApproval only picks the wording; this suspends until the snackbar is dismissed.
    snackbar.showSnackbar(if (requireApproval) msgFiledGated else msgFiled)
}
