/*
 * Keeps, for the whole process, a map from napplet coordinate to its last captured frame. The map
 * is held in a StateFlow, so cards observe their poster as it changes.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** The last frame each inline napplet showed, by coordinate: the poster its card shows while it does not run. */
object InlineNappletPosters {
    private val frames = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())

    /**
     * Emits null until a frame is put for coordinate. It re-emits on every change to any
     * coordinate's poster, not only this one.
     */
    fun frame(coordinate: String): Flow<ImageBitmap?> = frames.map { it[coordinate] }

    fun put(
        coordinate: String,
        frame: ImageBitmap,
    ) {
        frames.value += coordinate to frame
    }

    /** Forgets every poster (another account logs in). */
    fun clear() {
        frames.value = emptyMap()
    }
}
