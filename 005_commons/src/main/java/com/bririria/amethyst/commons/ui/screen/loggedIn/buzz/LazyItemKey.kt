package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

/**
 * Maps a list index to the key of the item at that index.
 */
internal class LazyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, so indexes must match this list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
