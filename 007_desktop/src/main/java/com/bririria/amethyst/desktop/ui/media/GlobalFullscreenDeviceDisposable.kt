/*
 * Compose effect cleanup that takes the overlay out of exclusive fullscreen on its graphics
 * device.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.DisposableEffectResult
import java.awt.GraphicsDevice
import javax.swing.JFrame

internal class GlobalFullscreenDeviceDisposable(
    private val device: GraphicsDevice,
    private val overlay: JFrame,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check leaves another window's fullscreen in place.
        if (device.fullScreenWindow === overlay) {
            device.fullScreenWindow = null
        }
    }
}
