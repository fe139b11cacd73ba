package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

/**
 * Maps an item index to the key the user provided for the item at that index.
 */
class ItemKey1(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws. Lazy lists reject duplicate keys, so key must be unique per
     * item.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
