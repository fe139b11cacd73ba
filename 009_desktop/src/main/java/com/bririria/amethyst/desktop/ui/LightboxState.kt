/*
 * Holds which of a note's pictures the lightbox shows, and refuses a position outside the list.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState

/** The lightbox's content: the pictures of a note ([urls]) and the one on show ([index]). */
@Immutable
data class LightboxState(
    val urls: List<String>,
    val index: Int,
)

/** Opens the lightbox on [state], or closes it with null. */
fun setLightboxState(
    lightboxState: MutableState<LightboxState?>,
    state: LightboxState?,
) {
    /**
     * With 3 urls, index 3 becomes null, which closes the lightbox.
     */
    lightboxState.value = state?.takeIf { it.index in it.urls.indices }
}
