/*
 * Models the Pay sheet's stages and how payment steps post them.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Where a payment from a profile's Pay sheet stands. */
sealed interface PaymentFlowStage {
    /**
     * Nothing has been sent yet, and the sheet shows no status line.
     */
    data object Idle : PaymentFlowStage

    /** Under way: [label] says what it waits for. */
    data class InProgress(
        val label: String,
    ) : PaymentFlowStage

    data class Success(
        val title: String,
    ) : PaymentFlowStage

    data class Failure(
        val detail: String,
    ) : PaymentFlowStage
}

/** Shows [newStage] in [stage], on [scope] (the sheet's); once the sheet is gone nothing is shown. */
internal suspend fun postStage(
    scope: CoroutineScope,
    stage: MutableState<PaymentFlowStage>,
    newStage: PaymentFlowStage,
) {
    // join makes the caller resume only after the value is set, so stages posted one after another
    // land in that order.
    scope.launch { stage.value = newStage }.join()
}
