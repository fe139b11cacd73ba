/*
 * Suspending helper that puts a Ready send-token state's token on the clipboard.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.wallet.CashuSendTokenFlowState

internal suspend fun copyTokenToClipboard(clipboard: Clipboard, s: CashuSendTokenFlowState) {
    // Any non-Ready state throws ClassCastException here.
    val token = (s as CashuSendTokenFlowState.Ready).token
    clipboard.setText(token)

}
