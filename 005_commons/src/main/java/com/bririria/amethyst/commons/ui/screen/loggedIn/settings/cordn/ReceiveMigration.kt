/*
 * Receives a CORDN migration on this device: it builds a CordnMigration from the account's client
 * and signer plus a blob store made from an empty server list, fetches the snapshot the parsed
 * hand-off code points to and gives it to the runtime. On success the group count goes into done
 * and the typed code is cleared; any exception's message goes into error, and busy is reset on
 * every path.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.cordn.CordnMigration
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.service.AppServices
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.appMultiDevice.CordnHandoffCode

/** Fetches the snapshot the code points to and adopts it. */
suspend fun ReceiveMigration(
    accountViewModel: AccountViewModel,
    services: AppServices,
    parsed: CordnHandoffCode,
    runtime: CordnRuntime,
    done: MutableState<Int?>,
    typed: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val migration =
            CordnMigration(
                accountViewModel.account.client,
                accountViewModel.account.signer,
                services.cordnBlobStore(emptyList()),
            )
        val snapshot = migration.fetch(parsed)
        runtime.adoptMigration(snapshot)
        // This runs only after adoptMigration returns, so a failed fetch or adopt leaves done and
        // typed unchanged.
        done.value = snapshot.groups.size
        typed.value = ""
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
