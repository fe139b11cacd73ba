/*
 * Sends one payment attempt through the send routine for the method currently held in
 * selectedMethod. Every branch gets the amount, the shared stage cell, the coroutine scope and
 * successTitle, so each path reports its progress and outcome through the same PaymentFlowStage
 * state. The other parameters are inputs for particular methods that only some branches use; for
 * example, fees and feeTier reach only the onchain path. Because the function is suspend, the
 * caller is suspended until the chosen routine returns.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.FeeTier
import com.bririria.amethyst.commons.ui.wallet.WalletAppLauncher
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates

import kotlinx.coroutines.CoroutineScope

/**
 * Dispatcher for the per-method send paths (lightning / clink / onchain / cashu).
 * Hands the state cells, the account, and the user off to the send function
 * matching the selected method; does nothing when no method is selected.
 */
@Suppress("ktlint:standard:function-parameter-count")
internal suspend fun sendPaymentByMethod(
    amount: Long,
    selectedMethod: MutableState<ProfilePaymentMethod?>,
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
    requestingInvoiceNostrLabel: String,
    activeOffer: MutableState<NOffer?>,
    invoiceErrorLabel: String,
    clinkRange: MutableState<SatRange?>,
    buildingTxLabel: String,
    fees: MutableState<FeeEstimates?>,
    feeTier: MutableState<FeeTier>,
    onchainAddressTarget: String,
    sendingNutzapLabel: String,
) {
    // The elvis return exits before any send routine runs when no method is selected, leaving
    // stage and message untouched. The value is read once here, so changing selectedMethod later
    // does not redirect this attempt.
    when (selectedMethod.value ?: return) {
        // Only the lightning path gets lud16 and zapType. It also gets the bolt11 source
        // selection, the wallet launcher with its labels, and clinkNoResponseLabel.
        ProfilePaymentMethod.LIGHTNING ->
            sendLightning(
                lud16 = lud16,
                requestingInvoiceLabel = requestingInvoiceLabel,
                accountViewModel = accountViewModel,
                user = user,
                stage = stage,
                message = message,
                scope = scope,
                selectedBolt11SourceId = selectedBolt11SourceId,
                successTitle = successTitle,
                clinkNoResponseLabel = clinkNoResponseLabel,
                walletLauncher = walletLauncher,
                noWalletFoundStr = noWalletFoundStr,
                sentToWalletLabel = sentToWalletLabel,
                zapType = zapType,
                amount = amount,
            )
        // The clink path works from activeOffer and clinkRange and is not passed user or message.
        // It shares the bolt11 source and wallet launcher inputs with the lightning path.
        ProfilePaymentMethod.CLINK ->
            sendClink(
                requestingInvoiceNostrLabel = requestingInvoiceNostrLabel,
                scope = scope,
                activeOffer = activeOffer,
                stage = stage,
                accountViewModel = accountViewModel,
                invoiceErrorLabel = invoiceErrorLabel,
                selectedBolt11SourceId = selectedBolt11SourceId,
                successTitle = successTitle,
                clinkNoResponseLabel = clinkNoResponseLabel,
                walletLauncher = walletLauncher,
                noWalletFoundStr = noWalletFoundStr,
                sentToWalletLabel = sentToWalletLabel,
                clinkRange = clinkRange,
                amount = amount,
            )
        // Only the onchain path gets fees, feeTier and onchainAddressTarget, and it gets no wallet
        // launcher or bolt11 source.
        ProfilePaymentMethod.ONCHAIN ->
            sendOnchain(
                buildingTxLabel = buildingTxLabel,
                scope = scope,
                fees = fees,
                feeTier = feeTier,
                stage = stage,
                successTitle = successTitle,
                onchainAddressTarget = onchainAddressTarget,
                accountViewModel = accountViewModel,
                user = user,
                message = message,
                amount = amount,
            )
        // The cashu path takes the fewest inputs: the nutzap progress label plus the account,
        // user, shared state cells, scope, title and amount.
        ProfilePaymentMethod.CASHU ->
            sendCashu(
                sendingNutzapLabel = sendingNutzapLabel,
                accountViewModel = accountViewModel,
                user = user,
                stage = stage,
                message = message,
                scope = scope,
                successTitle = successTitle,
                amount = amount,
            )
    }
}
