package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.desktop.account.AccountManager
import com.bririria.amethyst.desktop.account.AccountState

private suspend fun clearWalletConnection(
    accountManager: AccountManager,
    account: AccountState.LoggedIn,
    balanceSats: MutableState<Long?>,
) {
    accountManager.clearNwcConnection(account.npub)
    // Reset after storage is cleared so no balance from the removed wallet stays on screen.
    balanceSats.value = null
}
