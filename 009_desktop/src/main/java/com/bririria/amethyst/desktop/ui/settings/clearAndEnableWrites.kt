/*
 * Empties the store first, and only after that re-enables writes.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore

/** Clear all events, re-enable writes */
suspend fun clearAndEnableWrites(localRelayStore: LocalRelayStore) {
    localRelayStore.clearAll()
    // If clearAll throws, this call is skipped.
    localRelayStore.enableWrites()
}
