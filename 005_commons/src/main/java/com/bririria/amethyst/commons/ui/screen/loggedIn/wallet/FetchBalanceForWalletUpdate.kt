/*
 * Applies a wallet-connect balance reply to the stored info of the wallet with walletId through
 * updateWalletInfo, and clears fetchingBalance in each of the three branches. A reply that is
 * neither a balance nor an error becomes an unreadable-response error.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.wallet_balance_request_failed
import com.bririria.quartz.nip47WalletConnect.rpc.GetBalanceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Response

internal suspend fun WalletViewModel.fetchBalanceForWalletUpdate(
    response: Response,
    walletId: String,
) {
    when (response) {
        is GetBalanceSuccessResponse -> {
            // the wallet reports millisats
            val balanceInSats = (response.result?.balance ?: 0L) / 1000L
            // Integer division drops leftover millisats, so 1999 becomes 1 sat, and a missing
            // result or balance gives 0.
            updateWalletInfo(walletId) { it.copy(balanceSats = balanceInSats, fetchingBalance = false) }
        }

        is NwcErrorResponse -> {
            // The wallet's own error message is used when present, otherwise the generic localized
            // text.
            updateWalletInfo(walletId) {
                it.copy(
                    fetchingBalance = false,
                    balanceError = response.error?.message ?: text(Res.string.wallet_balance_request_failed),
                )
            }
        }

        else -> {
            updateWalletInfo(walletId) {
                it.copy(
                    fetchingBalance = false,
                    balanceError = unreadableResponseError(response),
                )
            }
        }
    }
}
