/*
 * A no-argument callback that sets shared deletingFeed Compose state to its feed, so the state's
 * readers recompose; no repository deletion happens here.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class ConfirmDeleteFeedFromListAction(
    private val feed: FeedDefinition,
    private val deletingFeed: MutableState<FeedDefinition?>,
) : () -> Unit {
    override fun invoke() {
        deletingFeed.value = feed
    }
}
