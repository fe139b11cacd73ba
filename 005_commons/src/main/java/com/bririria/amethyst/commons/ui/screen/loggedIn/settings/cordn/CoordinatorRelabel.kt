/*
 * Renames a stored coordinator by handing its public key and the new label to the runtime.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/**
 * Forwards [newLabel] to the runtime's relabel mutator.
 */
suspend fun coordinatorRelabel(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    newLabel: String,
) {
    // Only pubKey from the config identifies the coordinator here.
    runtime.relabel(config.pubKey, newLabel)
}
