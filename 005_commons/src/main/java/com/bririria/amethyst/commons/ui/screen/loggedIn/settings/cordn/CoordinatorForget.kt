package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/**
 * Asks the runtime to forget [config]'s coordinator.
 */
suspend fun coordinatorForget(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
) {
    // The runtime is keyed by pubKey alone.
    runtime.forget(config.pubKey)
}
