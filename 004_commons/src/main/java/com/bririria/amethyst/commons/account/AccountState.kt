package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.model.Account

/** Whether someone is logged in, and as which [Account]. */
sealed interface AccountState {
    data object LoggedOff : AccountState

    class LoggedIn(
        val account: Account,
    ) : AccountState
}
