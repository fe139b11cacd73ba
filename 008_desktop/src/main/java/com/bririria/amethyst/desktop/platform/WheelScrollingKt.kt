@file:JvmName("WheelScrollingKt")

package com.bririria.amethyst.desktop.platform

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long after the last wheel event we keep reporting the gesture as live. */
private const val SCROLL_SETTLE_MS = 200L

/**
 * Sets [scrolling] to true while mouse-wheel scroll events arrive, and back to false
 * [SCROLL_SETTLE_MS] after the last one.
 */
fun Modifier.trackWheelScrolling(scrolling: MutableState<Boolean>): Modifier =
    this.pointerInput(scrolling) {
        // Gives launch a scope, so the pending settle job is cancelled when pointerInput restarts.
        coroutineScope {
            var settle: Job? = null
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees scroll events before child handlers can consume them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type == PointerEventType.Scroll) {
                        scrolling.value = true
                        // Restarting the timer on each event keeps the flag true through a steady
                        // scroll. With events every 50 ms it stays true and turns false 200 ms
                        // after the last one.
                        settle?.cancel()
                        settle =
                            launch {
                                delay(SCROLL_SETTLE_MS)
                                scrolling.value = false
                            }
                    }
                }
            }
        }
    }
