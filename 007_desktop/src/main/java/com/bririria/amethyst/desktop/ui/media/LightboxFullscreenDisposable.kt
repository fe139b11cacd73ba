/*
 * Compose effect cleanup that clears the immersive flag, then exits fullscreen through
 * FullscreenHelper only if fullscreen is currently active.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class LightboxFullscreenDisposable(
    private val isImmersiveFullscreen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        isImmersiveFullscreen.value = false
        if (FullscreenHelper.isFullscreen()) {
            FullscreenHelper.exitFullscreen()
        }
    }
}
