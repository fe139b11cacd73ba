/*
 * Transform that marks a balance fetch as in progress and clears any earlier error.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

internal val markFetchingBalance: suspend (WalletInfo) -> WalletInfo = { it.copy(fetchingBalance = true, balanceError = null) }
