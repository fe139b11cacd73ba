/*
 * A no-argument callback that stores its feed in shared editingFeed Compose state, so the state's
 * readers recompose; it changes no stored feed itself.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class EditFeedAction(
    private val feed: FeedDefinition,
    private val editingFeed: MutableState<FeedDefinition?>,
) : () -> Unit {
    override fun invoke() {
        editingFeed.value = feed
    }
}
