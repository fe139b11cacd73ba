/*
 * Shows a pill-shaped chip whose visibility follows state.visible, animating it in and out, and on
 * tap runs the suspending state.dismissAndScrollToTop in a coroutine scope bound to this
 * composable.
 */
package com.bririria.amethyst.commons.ui.feeds

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Floating new-posts chip shown above a feed when [NewPostsChipState.visible].
 *
 * Slides in from the top with a fade. Tapping it launches
 * [NewPostsChipState.dismissAndScrollToTop].
 *
 * Place inside a Box alongside the feed and apply
 * `Modifier.align(Alignment.TopCenter)`.
 */
@Composable
fun NewPostsChip(
    state: NewPostsChipState,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composable, so coroutines started by taps are cancelled when
    // NewPostsChip leaves the composition.
    val scope = rememberCoroutineScope()

    // The offset lambda gets the chip's full height in pixels, so a 36-pixel chip moves from or to
    // -52, just past its own top edge. Exit is quicker than entry.
    AnimatedVisibility(
        visible = state.visible.value,
        enter = slideInVertically(tween(durationMillis = 280, easing = FastOutSlowInEasing)) { -it - 16 } +
            fadeIn(tween(220)),
        exit = slideOutVertically(tween(durationMillis = 220, easing = FastOutLinearInEasing)) { -it - 16 } +
            fadeOut(tween(180)),
        modifier = modifier,
    ) {
        // Corner sizes are clamped to half the smaller side, so 999.dp on a 36.dp-tall chip gives
        // fully round ends.
        val shape = RoundedCornerShape(999.dp)
        Surface(
            onClick = remember(scope, state) {
                {
                    // Each tap starts a new coroutine without waiting for an earlier one to
                    // finish.
                    scope.launch { state.dismissAndScrollToTop() }
                }
            },
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 4.dp,
            shadowElevation = 6.dp,
            modifier =
                Modifier
                    .height(36.dp)
                    .semantics { contentDescription = "New posts available, tap to scroll to top" },
        ) {}
    }
}
