/*
 * Saves a relay's new auth decision in the ledger, then bumps the reload counter so anything keyed
 * on it reloads.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.runtime.MutableIntState
import com.bririria.amethyst.commons.relayClient.auth.RelayAuthPermissionLedger
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision

internal suspend fun applyRelayAuthChoice(
    ledger: RelayAuthPermissionLedger,
    url: String,
    next: RelayAuthDecision,
    reloadKey: MutableIntState,
) {
    ledger.setDecision(url, next)
    reloadKey.intValue += 1
}
