/*
 * A no-argument callback that puts its feed into shared deletingFeed Compose state, recomposing
 * the state's readers; it deletes nothing itself.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class ConfirmDeleteFeedAction(
    private val feed: FeedDefinition,
    private val deletingFeed: MutableState<FeedDefinition?>,
) : () -> Unit {
    override fun invoke() {
        deletingFeed.value = feed
    }
}
