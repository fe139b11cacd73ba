package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.service.nwc.nwcFailureDetail
import com.bririria.quartz.nip47WalletConnect.rpc.Response

import kotlinx.coroutines.CoroutineScope

/**
 * Translate an NWC `pay_invoice` [response] into a [PaymentFlowStage]: a
 * non-null [nwcFailureDetail] becomes a Failure, otherwise a Success.
 */
internal suspend fun postFailureOrSuccess(
    response: Response,
    successTitle: String,
    scope: CoroutineScope,
    stage: MutableState<PaymentFlowStage>,
) {
    // Computed once, so the same value picks the branch and becomes the Failure text.
    val failure = nwcFailureDetail(response)
    postStage(
        scope = scope,
        stage = stage,
        newStage =
            if (failure != null) {
                PaymentFlowStage.Failure(failure)
            } else {
                // Success is posted only when nwcFailureDetail returns null.
                PaymentFlowStage.Success(successTitle)
            },
    )
}
