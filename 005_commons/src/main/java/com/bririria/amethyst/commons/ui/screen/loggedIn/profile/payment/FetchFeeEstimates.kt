package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates
import com.bririria.quartz.nipBCOnchainZaps.chain.OnchainBackend

/**
 * Ask the active [OnchainBackend] for its fee estimates. Errors propagate
 * to the caller.
 */
@Suppress("ktlint:standard:function-signature")
internal suspend fun fetchFeeEstimates(backend: OnchainBackend): FeeEstimates {
    // No try/catch, so a backend error or a cancellation reaches the caller unchanged.
    return backend.feeEstimates()
}
