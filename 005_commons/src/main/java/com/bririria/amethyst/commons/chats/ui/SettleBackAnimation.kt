package com.bririria.amethyst.commons.chats.ui

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState

/**
 * Animates [dragOffset] from its current value back to zero.
 */
internal suspend fun animateSettleBack(dragOffset: MutableFloatState) {
    // Starts from the current offset, so releasing mid-drag animates without a jump.
    animate(
        initialValue = dragOffset.floatValue,
        targetValue = 0f,
    ) { value, _ -> dragOffset.floatValue = value }
}
