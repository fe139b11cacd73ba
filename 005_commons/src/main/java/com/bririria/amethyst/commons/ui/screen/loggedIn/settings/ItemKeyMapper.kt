/*
 * Maps an index to the key computed for the item at that position in items.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
