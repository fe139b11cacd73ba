package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

/**
 * Content type for each index of [items]; every item shares the same
 * (null) content type.
 */
class ItemIndexPlaceholder<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, as in ItemKeyLookup.
        items[index]
        return null
    }
}
