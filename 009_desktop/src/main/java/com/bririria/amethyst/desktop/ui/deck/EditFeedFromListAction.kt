/*
 * A no-argument callback that sets shared editingFeed Compose state to its feed; readers of that
 * state recompose, and nothing is saved.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class EditFeedFromListAction(
    private val feed: FeedDefinition,
    private val editingFeed: MutableState<FeedDefinition?>,
) : () -> Unit {
    override fun invoke() {
        editingFeed.value = feed
    }
}
