package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordn.CordnRuntime

/** Cancels the pending hand-off and always clears the busy flag afterwards. */
suspend fun CancelHandOff(
    runtime: CordnRuntime,
    busy: MutableState<Boolean>,
) {
    // No catch here, so a failure in cancelHandOff reaches the caller after busy is reset.
    try {
        runtime.cancelHandOff()
    } finally {
        busy.value = false
    }
}
