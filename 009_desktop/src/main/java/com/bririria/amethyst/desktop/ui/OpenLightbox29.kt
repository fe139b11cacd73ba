/*
 * Turns a (urls, index) callback into a lightbox request. Each call builds a new LightboxState
 * from both arguments and hands it, with the held lightboxState, to setLightboxState.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.runtime.MutableState

class OpenLightbox29(
    private val lightboxState: MutableState<com.bririria.amethyst.desktop.ui.LightboxState?>,
) : (List<String>, Int) -> Unit {
    override fun invoke(urls: List<String>, index: Int) {
        setLightboxState(
            lightboxState,
            com.bririria.amethyst.desktop.ui
                .LightboxState(urls, index),
        )
    }
}
