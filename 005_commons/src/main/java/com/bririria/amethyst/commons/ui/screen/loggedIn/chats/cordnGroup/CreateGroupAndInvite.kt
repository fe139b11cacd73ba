/*
 * Builds group metadata from the draft and asks the runtime to create the group and invite
 * members. It then opens the new chat or stores the result for display. Any exception becomes an
 * error message, and the busy flag resets in every outcome.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnCoverage
import com.bririria.amethyst.commons.model.cordn.CordnGroupCreation
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.CordnGroupDraft
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata

// Create the group with whoever the coordinator can reach (the full roster, if
// coverage isn't known). Open the chat only on a clean run; otherwise show the
// creation result.
suspend fun createGroupAndInvite(
    chosenCoverage: CordnCoverage?,
    draft: CordnGroupDraft,
    runtime: CordnRuntime,
    target: CoordinatorConfig,
    me: String,
    nav: INav,
    failureFallback: String,
    creation: MutableState<CordnGroupCreation?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Coverage counts only once the coordinator has answered, so missing or unanswered
        // coverage gives null, meaning no filter.
        val reachable = chosenCoverage?.takeIf { it.answered }?.reachable
        // A roster of five with three reachable keeps three invitees, which later rules out
        // opening the chat directly.
        val invitees = draft.roster.filter { reachable == null || it in reachable }
        val metadata =
            CordnGroupMetadata(
                name = draft.name.trim(),
                description = draft.description.trim(),
                admins = draft.adminPubKeys(me),
            )
        val result = runtime.createGroupAndInvite(target, metadata, invitees)
        // The chat opens only if no invite failed and the reachability filter dropped nobody.
        if (result.failed.isEmpty() && invitees.size == draft.roster.size) {
            draft.clear()
            nav.nav(Route.CordnGroupChat(target.pubKey, result.gid))
        } else {
            creation.value = result
        }
    } catch (e: Exception) {
        // An exception without a message falls back to the caller's text.
        error.value = e.message ?: failureFallback
    } finally {
        // Runs after success or failure, so the busy indicator always clears.
        busy.value = false
    }
}
