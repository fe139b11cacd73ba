package com.bririria.amethyst.commons.ui.feeds

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * CompositionLocal holding the current [BackToTopState]; null when none is provided.
 */
val LocalBackToTop = staticCompositionLocalOf<BackToTopState?> { null }

/**
 * First visible item index from which a list counts as scrolled away from the top.
 */
private const val SCROLLED_AWAY_AFTER_ITEMS = 6

/**
 * First visible cell index from which a grid counts as scrolled away from the top.
 */
private const val SCROLLED_AWAY_AFTER_GRID_CELLS = 18

/**
 * Reports the [LazyListState] of the feed currently on screen to the surrounding
 * [BackToTopState]: the button appears while the list is scrolled away from the top and
 * [sendToTop] runs when it is tapped.
 */
@Composable
fun ReportToBackToTop(
    listState: LazyListState,
    sendToTop: () -> Unit,
) = ReportToBackToTop(
    listState,
    isScrolledAway = { listState.firstVisibleItemIndex >= SCROLLED_AWAY_AFTER_ITEMS },
    isScrollInProgress = { listState.isScrollInProgress },
    sendToTop = sendToTop,
)

/** Grid version of [ReportToBackToTop], counting cells instead of list items. */
@Composable
fun ReportToBackToTop(
    gridState: LazyGridState,
    sendToTop: () -> Unit,
) = ReportToBackToTop(
    gridState,
    isScrolledAway = { gridState.firstVisibleItemIndex >= SCROLLED_AWAY_AFTER_GRID_CELLS },
    isScrollInProgress = { gridState.isScrollInProgress },
    sendToTop = sendToTop,
)

/**
 * The key is used only as identity, for remember and the effect keys.
 */
@Composable
private fun ReportToBackToTop(
    key: Any,
    isScrolledAway: () -> Boolean,
    isScrollInProgress: () -> Boolean,
    sendToTop: () -> Unit,
) {
    // Without a provider nothing is registered.
    val backToTop = LocalBackToTop.current ?: return
    // Keeps the entry stable when sendToTop is a new lambda on each recomposition. Otherwise it
    // would be removed and re-added every time.
    val latestSendToTop by rememberUpdatedState(sendToTop)
    // One entry per state holder and scroll state; the callback always calls the latest sendToTop.
    val entry = remember(backToTop, key) { BackToTopEntry { latestSendToTop() } }

    // This is keyed like the entry, so a replaced entry is removed when its successor is
    // activated.
    DisposableEffect(backToTop, entry) {
        backToTop.activate(entry)
        onDispose { backToTop.remove(entry) }
    }

    // The lambdas are captured when the effect starts. They read the state passed as key, which
    // also keys the entry, so a new state object restarts this effect with fresh lambdas.
    LaunchedEffect(backToTop, entry) {
        // Tracks whether the feed is scrolled away; any scroll in progress re-activates this entry.
        launch {
            // The value flips only at the threshold. A list changes when its first visible index
            // goes from 5 to 6; a grid changes at 18.
            snapshotFlow(isScrolledAway).distinctUntilChanged().collect { entry.scrolledAway = it }
        }
        // The filter passes only true, so starting a scroll re-activates the entry and stopping
        // does not. This collect never returns until the effect is cancelled, which is why the
        // other flow is launched first.
        snapshotFlow(isScrollInProgress).filter { it }.collect { backToTop.activate(entry) }
    }
}

/**
 * The floating back-to-top button, animated in and out as [BackToTopState.isVisible] changes.
 */
@Composable
fun BackToTopButton(state: BackToTopState) {
    AnimatedVisibility(
        visible = state.isVisible(),
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
    ) {
        SmallFloatingActionButton(
            onClick = state::sendToTop,
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
            elevation = FloatingActionButtonDefaults.loweredElevation(),
        ) {
            Icon(imageVector = Icons.Filled.KeyboardArrowUp, contentDescription = null)
        }
    }
}
