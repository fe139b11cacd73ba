/*
 * Compose effect cleanup that resets the fullscreen flag to false and brings the main window, if
 * any, back to the front.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.awt.Window

internal class GlobalFullscreenWindowDisposable(
    private val state: MutableState<Boolean>,
    private val mainWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        state.value = false
        mainWindow?.toFront()
    }
}
