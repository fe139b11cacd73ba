package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.service.lnurl.LightningAddress
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Pays [amount] sats to the lightning address [lud16]: asks it for an invoice (with [message] as the
 * comment), then has the account's NWC wallet pay it; [stage] follows along.
 */
internal suspend fun sendLightning(
    lud16: String,
    requestingInvoiceLabel: String,
    accountViewModel: AccountViewModel,
    stage: MutableState<PaymentFlowStage>,
    message: MutableState<String>,
    scope: CoroutineScope,
    successTitle: String,
    amount: Long,
) {
    postStage(scope, stage, PaymentFlowStage.InProgress(requestingInvoiceLabel))
    val account = accountViewModel.account
    val connection = account.nwcConnection.value ?: return postStage(scope, stage, PaymentFlowStage.Failure("No wallet connected: connect one in Wallet"))
    val invoice =
        try {
            LightningAddress.fetchInvoice(lud16, amount * 1000, message.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return postStage(scope, stage, PaymentFlowStage.Failure(e.message ?: "$lud16 sent no invoice"))
        }
    when (val response = Nip47WalletConnect.send(account.client, connection, Request.payInvoice(invoice))) {
        null -> postTimeoutFailure(scope, stage)
        else -> postFailureOrSuccess(response, successTitle, scope, stage)
    }
}
