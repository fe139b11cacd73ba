/*
 * Pays a bolt11 invoice by one of two routes. The wallet-app route posts its own final stage. The
 * NWC route sends a pay-invoice request and hands the reply to the shared timeout, failure or
 * success posters.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.ui.wallet.WalletAppLauncher
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import kotlinx.coroutines.CoroutineScope

/**
 * Pays [invoice] from the source [selectedBolt11SourceId] names: the account's NWC wallet, or with
 * no source (or no wallet connected) the desktop's wallet app through [walletLauncher].
 */
internal suspend fun payBolt11(
    invoice: String,
    accountViewModel: AccountViewModel,
    stage: MutableState<PaymentFlowStage>,
    scope: CoroutineScope,
    selectedBolt11SourceId: MutableState<String?>,
    successTitle: String,
    walletLauncher: WalletAppLauncher,
    noWalletFoundStr: String,
    sentToWalletLabel: String,
) {
    val account = accountViewModel.account
    val connection = account.nwcConnection.value
    // The wallet app is used when no NWC source is selected or no NWC connection exists; either
    // one alone is enough.
    if (selectedBolt11SourceId.value == null || connection == null) {
        val launched = walletLauncher.launch(invoice)
        // launch reports whether a wallet app took the invoice, and that picks success or the
        // no-wallet failure.
        return postStage(scope, stage, if (launched) PaymentFlowStage.Success(sentToWalletLabel) else PaymentFlowStage.Failure(noWalletFoundStr))
    }
    when (val response = Nip47WalletConnect.send(account.client, connection, Request.payInvoice(invoice))) {
        // A null reply counts as a timeout.
        null -> postTimeoutFailure(scope, stage)
        else -> postFailureOrSuccess(response, successTitle, scope, stage)
    }
}
