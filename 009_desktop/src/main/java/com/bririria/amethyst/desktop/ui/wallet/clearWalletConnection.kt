/*
 * Removes the logged-in account's stored wallet connection and clears the balance state shown for
 * it.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.AccountState

internal suspend fun clearWalletConnection(
    accountManager: AccountSessionManager,
    account: AccountState.LoggedIn,
    balanceSats: MutableState<Long?>,
) {
    accountManager.clearNwcConnection(account.npub)
    // Null stands for no known balance, which is distinct from a balance of zero.
    balanceSats.value = null
}
