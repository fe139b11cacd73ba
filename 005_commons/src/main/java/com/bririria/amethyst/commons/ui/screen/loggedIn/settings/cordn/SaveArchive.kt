/*
 * Returns the runtime's exported archive bytes for the current passphrase and sets no busy, error
 * or status state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

internal suspend fun saveArchive(
    runtime: CordnRuntime,
    passphrase: MutableState<String>,
): ByteArray {
    val phrase = passphrase.value
    return runtime.exportArchive(phrase)
}
