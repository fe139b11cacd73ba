/*
 * Pays a lightning address. sendLightning posts progress, fetches an invoice for the amount with
 * the message as its comment, and passes the invoice to payBolt11, which finishes the flow on the
 * shared stage.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.service.lnurl.LightningAddress
import com.bririria.amethyst.commons.ui.wallet.WalletAppLauncher
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Pays [amount] sats to the lightning address [lud16]: asks it for an invoice (with [message] as the
 * comment), then pays it from the selected source ([payBolt11]); [stage] follows along. The Pay
 * sheet sends no zap request ([zapType] NONZAP).
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun sendLightning(
    lud16: String,
    requestingInvoiceLabel: String,
    accountViewModel: AccountViewModel,
    user: User,
    stage: MutableState<PaymentFlowStage>,
    message: MutableState<String>,
    scope: CoroutineScope,
    selectedBolt11SourceId: MutableState<String?>,
    successTitle: String,
    clinkNoResponseLabel: String,
    walletLauncher: WalletAppLauncher,
    noWalletFoundStr: String,
    sentToWalletLabel: String,
    zapType: MutableState<ZapReceiptEvent.ZapType>,
    amount: Long,
) {
    postStage(scope, stage, PaymentFlowStage.InProgress(requestingInvoiceLabel))
    val invoice =
        try {
            // The amount is sent in millisats, so 21 sats are asked for as 21000.
            LightningAddress.fetchInvoice(lud16, amount * 1000, message.value)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled coroutine ends instead of showing as a
            // failed payment.
            throw e
        } catch (e: Exception) {
            // Any other fetch error ends the flow as a Failure. It shows the error's message or,
            // when there is none, a line naming the address.
            return postStage(scope, stage, PaymentFlowStage.Failure(e.message ?: "$lud16 sent no invoice"))
        }
    payBolt11(invoice, accountViewModel, stage, scope, selectedBolt11SourceId, successTitle, walletLauncher, noWalletFoundStr, sentToWalletLabel)
}
