package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

/**
 * Maps a list index to the key that [key] gives for the item at that index.
 */
class ItemKeyLookup<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
