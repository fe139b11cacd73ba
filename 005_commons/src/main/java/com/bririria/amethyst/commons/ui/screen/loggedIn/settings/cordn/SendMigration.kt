/*
 * Starts a CORDN hand-off from this device and publishes the encoded code into code. It checks two
 * preconditions in order: a file server exists, and the runtime's migration snapshot holds at
 * least one group. If either fails, it writes the matching caller-supplied message to error and
 * returns early. Otherwise it builds a CordnMigration on that server, runs runtime.handOff with
 * the current outbox relays and encodes the result. Exceptions go to error, and the finally block
 * clears busy on every path, early returns included.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import com.bririria.amethyst.commons.service.uploads.blossomServers
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.cordn.CordnMigration
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.service.AppServices
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Hands off this device's CORDN state through the default file server and shows the resulting code. */
suspend fun SendMigration(
    accountViewModel: AccountViewModel,
    noServer: String,
    runtime: CordnRuntime,
    noGroups: String,
    services: AppServices,
    error: MutableState<String?>,
    code: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the first configured server is used, so servers [a, b] give [a]. With no servers,
        // firstOrNull is null and listOfNotNull yields an empty list.
        val fileServers = listOfNotNull(accountViewModel.account.blossomServers().firstOrNull())
        if (fileServers.isEmpty()) {
            error.value = noServer
            return
        }
        if (runtime.migrationSnapshot().groups.isEmpty()) {
            error.value = noGroups
            return
        }

        val migration =
            CordnMigration(
                accountViewModel.account.client,
                accountViewModel.account.signer,
                services.cordnBlobStore(fileServers),
            )
        // The outbox relays are read once from the flow's current value, so later changes do not
        // affect this hand-off.
        val handOff = runtime.handOff(migration, accountViewModel.account.outboxRelays.flow.value)
        code.value = handOff.encode()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
