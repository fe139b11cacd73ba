/*
 * Imports backup bytes into the runtime with the current passphrase and reports the outcome
 * through the busy, error and status states, which are reset first. The passphrase is cleared only
 * when the import succeeds.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun restoreArchive(
    runtime: CordnRuntime,
    bytes: ByteArray,
    restored: String,
    failed: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    passphrase: MutableState<String>,
) {
    busy.value = true
    error.value = null
    status.value = null
    try {
        runtime.importArchive(bytes, passphrase.value)
        status.value = restored
        passphrase.value = ""
    } catch (e: Exception) {
        // An exception without a message falls back to the caller's failed text.
        error.value = e.message ?: failed
    } finally {
        busy.value = false
    }
}
