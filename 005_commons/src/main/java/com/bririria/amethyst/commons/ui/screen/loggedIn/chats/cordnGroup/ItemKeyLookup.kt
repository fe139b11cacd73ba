package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

/**
 * Uses the provided keyFn to produce a key for the item at [index].
 */
class ItemKeyLookup(
    private val keyFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws before keyFn is called.
     */
    override fun invoke(index: Int): Any? = keyFn(items[index])
}
