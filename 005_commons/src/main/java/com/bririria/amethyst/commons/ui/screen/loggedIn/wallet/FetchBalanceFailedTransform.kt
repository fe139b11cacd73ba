package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.wallet_request_failed

/**
 * Returns a transform that stores the message of [e] as the [WalletInfo.balanceError]
 * when the balance request throws.
 */
internal fun WalletViewModel.fetchBalanceFailedTransform(e: Exception): suspend (WalletInfo) -> WalletInfo =
    { wallet ->
        wallet.copy(
            fetchingBalance = false,
            balanceError = text(Res.string.wallet_request_failed, e.message),
        )
    }
