/*
 * Prunes old events first, and only after that re-enables writes.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore

/** Prune old events, re-enable writes */
suspend fun pruneAndEnableWrites(localRelayStore: LocalRelayStore) {
    localRelayStore.pruneOldEvents()
    // If pruneOldEvents throws, this call is skipped.
    localRelayStore.enableWrites()
}
