/*
 * A no-argument callback that passes its stored feed to the given onSelectFeed function each time
 * it is invoked.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

private class SelectFeedAction(
    private val onSelectFeed: ((FeedDefinition) -> Unit),
    private val feed: FeedDefinition,
) : () -> Unit {
    override fun invoke() {
        onSelectFeed(feed)
    }
}
