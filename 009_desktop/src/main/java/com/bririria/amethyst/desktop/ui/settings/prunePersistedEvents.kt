/*
 * Suspending wrapper around pruneOldEvents, without the enableWrites call that
 * pruneAndEnableWrites adds.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore

/** Prune old events */
suspend fun prunePersistedEvents(localRelayStore: LocalRelayStore) {
    localRelayStore.pruneOldEvents()
}
