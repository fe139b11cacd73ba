/*
 * Generic index-to-key adapter that looks up the item, then calls the key function with both.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

class ItemKeyMapper<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
