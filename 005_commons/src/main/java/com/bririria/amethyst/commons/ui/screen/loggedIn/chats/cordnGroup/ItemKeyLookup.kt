package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

/**
 * Uses the provided keyFn to produce a key for the item at [index].
 */
class ItemKeyLookup(
    private val keyFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    private var key: ((index: Int, item: Any?) -> Any)? = null

    /**
     * Maps a list index to the key that [key] gives for the item at that index.
     */
    constructor(key: (index: Int, item: Any?) -> Any, items: List<Any?>) : this(NullItemKey, items) {
        this.key = key
    }

    /**
     * An index outside 0 until items.size throws before keyFn is called.
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key?.invoke(index, items[index]) ?: keyFn(items[index])
}
