package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo

/**
 * Loads the server info for [config] and forwards the result through
 * [infoState] + [infoChecked]. Failure collapses to a `null` info slot via
 * [runCatching]; the [infoChecked] flag flips on regardless.
 */
suspend fun coordinatorInfoLoad(
    runtime: CordnRuntime,
    config: CoordinatorConfig,
    infoState: MutableState<CoordinatorServerInfo?>,
    infoChecked: MutableState<Boolean>,
) {
    // A thrown error and a null result both end up as null here, so callers cannot tell them
    // apart.
    val info = runCatching { runtime.serverInfo(config.pubKey) }.getOrNull()
    infoState.value = info
    // Set after infoState, so readers seeing the flag already find the loaded value.
    infoChecked.value = true
}
