package com.bririria.amethyst.desktop.ui.deck

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

/**
 * Content-type lookup for a lazy list of feeds: resolves the content type of the
 * feed at the given position by applying [contentType] to it.
 */
class FeedsDrawerTabContentType3(
    val contentType: (FeedDefinition) -> Any?,
    val items: List<FeedDefinition>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items, so items must match the list
     * handed to the lazy list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
