/*
 * Builds an AccountViewModel for previews from a new key pair, an internal signer over that key
 * and a NostrClient with no relays, on its own Default-dispatcher scope.
 */
package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A view model for previews: a fresh key on a client with no relays, so nothing leaves the machine. */
fun mockAccountViewModel(): AccountViewModel {
    // A new key on every call, so two previews never share an identity.
    val keys = KeyPair()
    return AccountViewModel(
        Account(AccountSettings(keys), NostrSignerInternal(keys), NostrClient(), CoroutineScope(SupervisorJob() + Dispatchers.Default)),
    )
}
