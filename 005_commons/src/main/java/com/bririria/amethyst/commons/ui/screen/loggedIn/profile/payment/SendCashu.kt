/*
 * Runs a nutzap payment. It posts the in-progress stage, finds the recipient's nutzap info in the
 * account's cache, lets the Cashu wallet send, and posts success or the failure's message.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Nutzaps [amount] sats to [user] from the account's Cashu wallet: proofs locked to the key of the
 * user's kind-10019 event, at a mint it names, published with [message] as the comment.
 */
internal suspend fun sendCashu(
    sendingNutzapLabel: String,
    accountViewModel: AccountViewModel,
    user: User,
    stage: MutableState<PaymentFlowStage>,
    message: MutableState<String>,
    scope: CoroutineScope,
    successTitle: String,
    amount: Long,
) {
    // Posted before the lookup, so even the no-nutzaps failure replaces a visible progress label.
    postStage(scope, stage, PaymentFlowStage.InProgress(sendingNutzapLabel))
    val account = accountViewModel.account
    // Only the cache is consulted, for the addressable event with an empty d-tag; if it is not
    // loaded or is another type, the payment fails here.
    val info =
        account.cache.getAddressableNoteIfExists(Address(NutzapInfoEvent.KIND, user.pubkeyHex, ""))?.event as? NutzapInfoEvent
            ?: return postStage(scope, stage, PaymentFlowStage.Failure("They take no nutzaps"))
    try {
        account.cashuWallet.nutzap(amount, user.pubkeyHex, info, message.value)
        postStage(scope, stage, PaymentFlowStage.Success(successTitle))
    } catch (e: CancellationException) {
        // Rethrown so that ending the sheet's scope stops the send instead of posting a failure.
        throw e
    } catch (e: Exception) {
        // An exception without a message shows a generic mint refusal.
        postStage(scope, stage, PaymentFlowStage.Failure(e.message ?: "The mint refused the nutzap"))
    }
}
