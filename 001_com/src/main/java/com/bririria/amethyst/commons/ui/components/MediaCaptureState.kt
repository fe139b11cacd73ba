/*
 * Keeps a shared counter of media that are still loading, exposed read-only as a StateFlow so a
 * capture can wait for it to return to zero.
 */
package com.bririria.amethyst.commons.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Counts the media still loading on a screen being captured ([LocalMediaCapture]): each loader
 * calls [begin] when it starts and [end] when it is done, and the capture waits for [pending] to
 * reach zero.
 */
class MediaCaptureState {
    private val loading = MutableStateFlow(0)

    /** How many media are still loading. */
    val pending: StateFlow<Int> = loading.asStateFlow()

    /**
     * Each begin must be paired with exactly one end. The update makes the increment atomic when
     * loaders run concurrently.
     */
    fun begin() = loading.update { it + 1 }

    fun end() = loading.update { it - 1 }
}
