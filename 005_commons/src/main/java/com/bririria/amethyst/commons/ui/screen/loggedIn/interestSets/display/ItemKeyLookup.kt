package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

// Maps a list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Indexes into items, then keys the element; out-of-range indexes throw.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
