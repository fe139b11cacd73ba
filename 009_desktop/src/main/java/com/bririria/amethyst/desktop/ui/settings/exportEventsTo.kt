/*
 * Suspending wrapper that passes the target file unchanged to the store's exportEvents.
 */
package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.desktop.relay.LocalRelayStore
import java.io.File

/** Export events to file */
suspend fun exportEventsTo(
    localRelayStore: LocalRelayStore,
    file: File,
) {
    localRelayStore.exportEvents(file)
}
