package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

/**
 * Key lookup for a lazy list of feeds: resolves the stable key of the feed at the
 * given position by applying [key] to it.
 */
class FeedsDrawerTabItemKey6(
    val key: (FeedDefinition) -> Any,
    val items: List<FeedDefinition>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the list. A duplicate key makes the lazy list throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
