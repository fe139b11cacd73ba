package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.runtime.State

import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * Adds [relay] to the signed-in account's trusted relay list and saves it,
 * reporting any signer errors.
 */
internal suspend fun BaseAccountViewModel.saveTrustedRelay(
    accountViewModel: AccountViewModel,
    relay: NormalizedRelayUrl,
    trustedRelaysState: State<Set<NormalizedRelayUrl>>,
) {
    // Set union: a relay that is already trusted adds no duplicate, but the list is still saved.
    // It is built from the state value read at call time.
    reportSignerErrors {
        accountViewModel.account.saveTrustedRelayList(
            (trustedRelaysState.value + relay).toList(),
        )
    }
}
