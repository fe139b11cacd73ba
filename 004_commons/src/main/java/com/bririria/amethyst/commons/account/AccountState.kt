/*
 * The login state the account manager publishes: logged off, or logged in with the running
 * account. LoggedOff is a single object, so equality checks against it work, and npub is
 * recomputed on every read.
 */
package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip19Bech32.entities.NPub

/** Whether someone is logged in, and as which [Account]. */
sealed interface AccountState {
    data object LoggedOff : AccountState

    class LoggedIn(
        val account: Account,
    ) : AccountState {
        /** The account's public key as an `npub`; what per-account settings are kept under. */
        val npub: String get() = NPub.create(account.pubKey)
    }
}
