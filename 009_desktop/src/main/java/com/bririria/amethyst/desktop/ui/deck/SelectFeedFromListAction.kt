/*
 * Binds a feed to onSelectFeed, giving a no-argument callback that forwards that same feed on
 * every call.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class SelectFeedFromListAction(
    private val onSelectFeed: ((FeedDefinition) -> Unit),
    private val feed: FeedDefinition,
) : () -> Unit {
    override fun invoke() {
        onSelectFeed(feed)
    }
}
