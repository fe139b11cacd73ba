/*
 * Sends an on-chain payment and announces it. sendOnchain posts progress, needs the account's
 * chain backend, reads or fetches fee estimates and sends the coins. It then signs and publishes
 * an on-chain zap event built from the returned txid. Every error after the backend check ends as
 * a Failure with the error's message, and cancellation is rethrown.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.FeeTier
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Pays [amount] sats to the profile's Bitcoin address [onchainAddressTarget] from the account's
 * chain backend wallet at the [feeTier]'s rate ([fees], read once), then publishes the payment as an
 * on-chain zap (kind 8333) to [user] with [message] as its comment.
 */
internal suspend fun sendOnchain(
    buildingTxLabel: String,
    scope: CoroutineScope,
    fees: MutableState<FeeEstimates?>,
    feeTier: MutableState<FeeTier>,
    stage: MutableState<PaymentFlowStage>,
    successTitle: String,
    onchainAddressTarget: String,
    accountViewModel: AccountViewModel,
    user: User,
    message: MutableState<String>,
    amount: Long,
) {
    postStage(scope, stage, PaymentFlowStage.InProgress(buildingTxLabel))
    val account = accountViewModel.account
    // Without a configured backend nothing is sent and the flow fails at once.
    val backend = account.onchainBackend ?: return postStage(scope, stage, PaymentFlowStage.Failure("No chain backend: set AMETHYST_ONCHAIN_BACKEND"))
    try {
        // Estimates are fetched only when fees holds none. They are stored back so later payments
        // reuse them.
        val estimates = fees.value ?: fetchFeeEstimates(backend).also { fees.value = it }
        // The tier picks its fee rate from the estimates, and the returned txid is needed for the
        // zap event.
        val txid = backend.send(onchainAddressTarget, amount, feeTier.value.rate(estimates))
        // The zap is built after the send because it carries the txid. It goes to user's pubkey
        // with the amount and the message.
        account.sendAutomatic(account.signer.sign(OnchainZapEvent.build(txid, user.pubkeyHex, amount, message.value)))
        postStage(scope, stage, PaymentFlowStage.Success(successTitle))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        postStage(scope, stage, PaymentFlowStage.Failure(e.message ?: "The chain backend refused the payment"))
    }
}
