package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.ProduceStateScope
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun ProduceStateScope<Set<String>?>.loadReachableIdentities(
    searching: Boolean,
    runtime: CordnRuntime?,
    coordinatorPubKey: String,
) {
    // Only refreshed while searching; otherwise the last value is kept.
    if (searching) {
        // A null runtime sets the value to null, which is distinct from an empty set.
        value = runtime?.identitiesWithKeyPackages(coordinatorPubKey)
    }
}
