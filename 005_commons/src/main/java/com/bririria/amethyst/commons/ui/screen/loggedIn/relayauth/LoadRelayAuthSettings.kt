/*
 * Copies every stored decision, rationale set and last-used time from the permission store into
 * three Compose states, replacing each map whole.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.relayauth.AuthPurposeKind
import com.bririria.amethyst.commons.relayauth.RelayAuthDecision
import com.bririria.amethyst.commons.relayauth.RelayAuthPermissionStore

internal suspend fun loadRelayAuthSettings(
    store: RelayAuthPermissionStore,
    exceptions: MutableState<Map<String, RelayAuthDecision>>,
    rationales: MutableState<Map<String, Map<AuthPurposeKind, Set<String>>>>,
    lastUsed: MutableState<Map<String, Long>>,
) {
    // Each read is its own suspend call, so observers can briefly see new decisions beside old
    // rationales or times.
    exceptions.value = store.allDecisions()
    rationales.value = store.allRationales()
    lastUsed.value = store.allLastUsed()
}
