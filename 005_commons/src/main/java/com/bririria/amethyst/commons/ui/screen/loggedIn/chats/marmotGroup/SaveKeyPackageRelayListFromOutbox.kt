package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Saves the KeyPackage relay list, built from the account's outbox relays.
 */
suspend fun saveKeyPackageRelayListFromOutbox(accountViewModel: AccountViewModel) {
    // Suspends until the view model's save returns, so it must be called from a coroutine.
    accountViewModel.saveKeyPackageRelayListFromOutbox()
}
