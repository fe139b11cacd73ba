package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.DisposableEffectResult

import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer

/** Releases the owner's video surface, then detaches its card. */
internal class VideoSurfaceDisposable(
    private val surfaceOwner: Any,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts; the surface is released before the card
     * detaches.
     */
    override fun dispose() {
        GlobalMediaPlayer.releaseVideoSurface(surfaceOwner)
        GlobalMediaPlayer.detachCard(surfaceOwner)
    }
}
