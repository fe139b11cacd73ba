package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.cordn.DiscoveredCoordinator
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/**
 * Opens a session with the coordinator described by one discovered offer.
 * Failures are not caught here; `busy` is cleared whether or not it succeeds.
 */
suspend fun joinDiscoveredCoordinator(
    runtime: CordnRuntime,
    offer: DiscoveredCoordinator,
    busy: MutableState<Boolean>,
) {
    try {
        val session = runtime.session(offer.toConfig())
    } finally {
        // Cleared even when session() throws, and the exception still reaches the caller after
        // this runs.
        busy.value = false
    }
}
