/*
 * Animates the given LazyListState to the index fixed at construction, suspending until the scroll
 * animation completes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

class ScrollToItem(
    private val listState: LazyListState,
    private val index: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(index)
    }
}
