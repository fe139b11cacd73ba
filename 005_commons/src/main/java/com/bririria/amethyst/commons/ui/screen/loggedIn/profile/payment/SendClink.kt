/*
 * Pays a profile's CLINK offer. sendClink first checks the amount locally with clinkAmountProblem,
 * then asks for an invoice through the account's Nostr client, checks the invoice amount and hands
 * the invoice to payBolt11. Progress and results go to the shared stage state through postStage. A
 * range learned from an error is kept in clinkRange, so the next attempt is checked before any
 * request goes out.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.ui.wallet.WalletAppLauncher
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.clink.ClinkOffers
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Pays [amount] sats to the profile's CLINK offer [activeOffer]: checks the amount against the
 * offer's price and the range its receiver named before ([clinkRange]), asks the receiver for an
 * invoice over Nostr, then pays it ([payBolt11]). An error that names a range keeps it in [clinkRange].
 */
internal suspend fun sendClink(
    requestingInvoiceNostrLabel: String,
    scope: CoroutineScope,
    activeOffer: MutableState<NOffer?>,
    stage: MutableState<PaymentFlowStage>,
    accountViewModel: AccountViewModel,
    invoiceErrorLabel: String,
    selectedBolt11SourceId: MutableState<String?>,
    successTitle: String,
    clinkNoResponseLabel: String,
    walletLauncher: WalletAppLauncher,
    noWalletFoundStr: String,
    sentToWalletLabel: String,
    clinkRange: MutableState<SatRange?>,
    amount: Long,
) {
    // Without an offer the flow fails before any check or request.
    val offer = activeOffer.value ?: return postStage(scope, stage, PaymentFlowStage.Failure("This profile has no CLINK offer"))
    // Runs before any network request. With a range kept from an earlier error, an amount outside
    // it fails here without asking the receiver again.
    clinkAmountProblem(offer, clinkRange.value, amount)?.let { return postStage(scope, stage, PaymentFlowStage.Failure(it)) }
    postStage(scope, stage, PaymentFlowStage.InProgress(requestingInvoiceNostrLabel))
    // A null answer means the receiver gave none, and it is shown with clinkNoResponseLabel.
    when (val answer = ClinkOffers.requestInvoice(accountViewModel.account.client, offer, amount)) {
        null -> postStage(scope, stage, PaymentFlowStage.Failure(clinkNoResponseLabel))
        is ClinkOffers.Answer.Error -> {
            // The range is stored only when the error names one; otherwise the earlier range
            // stays.
            answer.range?.let { clinkRange.value = it }
            postStage(scope, stage, PaymentFlowStage.Failure("$invoiceErrorLabel: ${answer.message}"))
        }
        is ClinkOffers.Answer.Invoice -> {
            // The invoice must be for exactly amount sats, and BigDecimal compareTo ignores scale.
            // An invoice whose amount can't be read gives null, which is not 0, so it fails too.
            // For example, with amount 500 a 500-sat invoice passes and a 400-sat one fails.
            if (ZapReceiptEvent.bolt11AmountSats(answer.bolt11)?.compareTo(BigDecimal(amount)) != 0) {
                return postStage(scope, stage, PaymentFlowStage.Failure("$invoiceErrorLabel: the invoice is not for $amount sats"))
            }
            payBolt11(answer.bolt11, accountViewModel, stage, scope, selectedBolt11SourceId, successTitle, walletLauncher, noWalletFoundStr, sentToWalletLabel)
        }
    }
}

/** Why [amount] can't be paid to [offer] (its fixed price, or the [range] its receiver takes); null when it can. */
internal fun clinkAmountProblem(
    offer: NOffer,
    range: SatRange?,
    amount: Long,
): String? =
    when {
        // The fixed price is checked before the range. With price 1000 and amount 500 the price
        // message is given even if a range would allow 500. A FIXED offer without priceSats skips
        // this check.
        offer.priceType == NOffer.PriceType.FIXED && offer.priceSats != null && amount != offer.priceSats -> "This offer's price is ${offer.priceSats} sats"
        // With no range known, any amount passes this check.
        range != null && amount !in range -> "This offer takes ${range.min} to ${range.max} sats"
        else -> null
    }
