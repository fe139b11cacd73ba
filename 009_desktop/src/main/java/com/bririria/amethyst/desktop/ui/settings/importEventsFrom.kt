/*
 * Suspending wrapper that passes the source file unchanged to the store's importEvents.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore
import java.io.File

/** Import events from file */
suspend fun importEventsFrom(
    localRelayStore: LocalRelayStore,
    file: File,
) {
    localRelayStore.importEvents(file)
}
