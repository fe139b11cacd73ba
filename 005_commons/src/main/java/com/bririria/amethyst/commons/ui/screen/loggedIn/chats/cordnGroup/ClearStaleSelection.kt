package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.viewmodels.CordnGroupDraft

// Drops a pick that's no longer among the available choices.
suspend fun clearStaleSelection(
    draft: CordnGroupDraft,
    choices: List<CoordinatorConfig>,
) {
    val pick = draft.selected ?: return
    if (choices.any { it.pubKey == pick }) return
    // Reached only when no choice carries the picked pubKey; an empty choices list always clears
    // it.
    draft.selected = null
}
