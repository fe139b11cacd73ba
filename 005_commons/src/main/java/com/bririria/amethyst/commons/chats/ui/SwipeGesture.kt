/*
 * Runs one horizontal swipe gesture: it waits for a press, claims the pointer only after touch
 * slop is passed mostly sideways, then passes each horizontal movement to applyDrag. If the drag
 * ends normally with dragOffset at least swipeThresholdPx from zero in either direction, the
 * current reply callback runs. Once the pointer is claimed, settleBack runs from a finally block,
 * so it also runs on cancellation.
 */
package com.bririria.amethyst.commons.chats.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitSwipeGesture(
    crossedThreshold: Ref.BooleanRef,
    applyDrag: (Float) -> Unit,
    swipeThresholdPx: Float,
    settleBack: () -> Unit,
    settleJob: MutableState<Job?>,
    dragOffset: MutableFloatState,
    latestOnSwipeReply: State<(() -> Unit)?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var overSlop = Offset.Zero
    // Only claim the gesture when the slop is mostly horizontal.
    val dragId =
        awaitTouchSlopOrCancellation(down.id) { change, over ->
            if (abs(over.x) > abs(over.y)) {
                change.consume()
                overSlop = over
            }
        }?.id ?: return

    // A settle animation still in progress is cancelled so it stops writing dragOffset while the
    // new drag is applied.
    settleJob.value?.cancel()
    crossedThreshold.element = false
    // The slop distance is applied first, so the offset starts where the finger already is.
    applyDrag(overSlop.x)
    try {
        val reachedTheEnd =
            horizontalDrag(dragId) { change ->
                applyDrag(change.positionChange().x)
                change.consume()
            }
        // reachedTheEnd is false for a cancelled drag. The abs check works for both directions:
        // with a 100 threshold, offsets of -120 and 120 both pass.
        if (reachedTheEnd && abs(dragOffset.floatValue) >= swipeThresholdPx) {
            // The callback is read from State at this moment, so the newest one is used.
            latestOnSwipeReply.value?.invoke()
        }
    } finally {
        settleBack()
    }
}
