package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.cordn.CordnCoordinatorDiscovery
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Asks the runtime to discover coordinators known to the user's outbox relays.
 * A thrown error surfaces in `error`, falling back to `failed` when it carries
 * no message; `busy` is cleared either way.
 */
suspend fun discoverCoordinators(
    runtime: CordnRuntime,
    accountViewModel: AccountViewModel,
    failed: String,
    result: MutableState<CordnCoordinatorDiscovery.Result?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The relay list is read once here, so relay changes made during discovery don't apply to
        // this run.
        result.value = runtime.discover(accountViewModel.account.outboxRelays.flow.value)
    } catch (e: Exception) {
        error.value = e.message ?: failed
    } finally {
        // Runs in finally so busy clears after success or failure; on failure, result keeps its
        // earlier value.
        busy.value = false
    }
}
