/*
 * Maps a list index to the key function's result for that item.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

private class ItemKeyAt<Item>(
    private val key: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
