/*
 * Selects the answered coordinator that reaches the most keys, unless the user has already picked
 * one.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.State
import com.bririria.amethyst.commons.model.cordn.CordnCoverage
import com.bririria.amethyst.commons.viewmodels.CordnGroupDraft

// Auto-pick the coverage leader among answered coordinators. Won't clobber a manual pick.
suspend fun selectMostReachableCoordinator(
    draft: CordnGroupDraft,
    coverage: State<Map<String, CordnCoverage>>,
) {
    if (draft.userPicked) return
    // With no coverage results there is nothing to compare.
    if (coverage.value.isEmpty()) return
    val bestCoord =
        coverage.value.values
            .filter { it.answered }
            .maxByOrNull { it.reachable.size } ?: return
    // A leader that reaches nobody, for example when every reachable set is empty, leaves the
    // selection unchanged.
    if (bestCoord.reachable.isNotEmpty()) draft.selected = bestCoord.coordinatorPubKey
}
