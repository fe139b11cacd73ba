package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.service.nwc.nwcTimeoutMessage

import kotlinx.coroutines.CoroutineScope

/**
 * Timeout failure handler: posts a failure stage carrying the NWC timeout
 * message when the wallet never answered.
 */
internal suspend fun postTimeoutFailure(
    scope: CoroutineScope,
    stage: MutableState<PaymentFlowStage>,
) {
    // This goes through postStage with the given scope, like the other stage changes, rather than
    // setting stage.value directly.
    postStage(scope, stage, PaymentFlowStage.Failure(nwcTimeoutMessage()))
}
