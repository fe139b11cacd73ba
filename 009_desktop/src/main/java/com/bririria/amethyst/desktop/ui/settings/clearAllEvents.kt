/*
 * Suspending wrapper that delegates to the store's clearAll, so it must run from a coroutine.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore

/** Clear all events */
suspend fun clearAllEvents(localRelayStore: LocalRelayStore) {
    localRelayStore.clearAll()
}
