/*
 * Stores a wallet connection URI for the account and, on success, closes the connect dialog and
 * confirms with a snackbar.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.AccountState

internal suspend fun connectWallet(
    accountManager: AccountSessionManager,
    account: AccountState.LoggedIn,
    uri: String,
    snackbarHostState: SnackbarHostState,
    showConnectDialog: MutableState<Boolean>,
) {
    val result = accountManager.setNwcConnection(account.npub, uri)
    // On failure nothing changes here: the dialog stays open and no message is shown.
    if (result.isSuccess) {
        showConnectDialog.value = false
        snackbarHostState.showSnackbar("Wallet connected!")
    }
}
