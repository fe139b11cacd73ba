package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/**
 * Asks the runtime to purge [config]'s coordinator.
 */
suspend fun coordinatorPurge(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
) {
    // Only config.pubKey reaches the runtime.
    runtime.purge(config.pubKey)
}
