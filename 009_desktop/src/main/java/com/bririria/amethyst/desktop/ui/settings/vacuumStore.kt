/*
 * Suspending wrapper that delegates to the store's vacuum, so it must run from a coroutine.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore

/** Vacuum the store */
suspend fun vacuumStore(localRelayStore: LocalRelayStore) {
    localRelayStore.vacuum()
}
