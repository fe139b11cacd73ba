package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/**
 * Opens a session with the freshly parsed [target]. On success the input
 * fields are cleared; on an exception its message (or [failed]) is shown
 * in [error]. [busy] is reset in every case.
 */
suspend fun addCoordinatorSubmit(
    runtime: CordnRuntime,
    target: CoordinatorConfig,
    failed: String,
    pubKeyInput: MutableState<String>,
    relaysInput: MutableState<String>,
    labelInput: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        runtime.session(target)
        // Inputs are cleared only after session() returns without throwing, so a failed attempt
        // keeps what the user typed for another try.
        pubKeyInput.value = ""
        relaysInput.value = ""
        labelInput.value = ""
    } catch (e: Exception) {
        // An exception with no message falls back to the caller-supplied text.
        error.value = e.message ?: failed
    } finally {
        busy.value = false
    }
}
