/*
 * Asks the runtime to discover coordinators from the account's outbox relays and stores the result
 * on the draft. Failures go to the error state, and the discovering flag always clears.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.CordnGroupDraft

// Resolve the user's coordinators via their outbox relays.
suspend fun discoverCoordinators(
    draft: CordnGroupDraft,
    runtime: CordnRuntime,
    accountViewModel: AccountViewModel,
    discoverFailed: String,
    error: MutableState<String?>,
    discovering: MutableState<Boolean>,
) {
    try {
        // Reads the relays' current value once, so later relay changes don't rerun discovery.
        val me = accountViewModel.account.outboxRelays.flow.value
        draft.discovered = runtime.discover(me)
    } catch (e: Exception) {
        error.value = e.message ?: discoverFailed
    } finally {
        discovering.value = false
    }
}
