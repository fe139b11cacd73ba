/*
 * Holds whether the new-posts chip is showing as Compose state, so readers recompose when it
 * changes.
 */
package com.bririria.amethyst.commons.ui.feeds

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Drives the [NewPostsChip]: the feed sets [visible] when posts arrive above what the reader sees;
 * a tap hides the chip and runs [scrollToTop].
 */
class NewPostsChipState(
    private val scrollToTop: suspend () -> Unit,
) {
    val visible: MutableState<Boolean> = mutableStateOf(false)

    suspend fun dismissAndScrollToTop() {
        // The chip is hidden before the scroll starts, so it goes at once while the suspending
        // scroll is still running.
        visible.value = false
        scrollToTop()
    }
}
