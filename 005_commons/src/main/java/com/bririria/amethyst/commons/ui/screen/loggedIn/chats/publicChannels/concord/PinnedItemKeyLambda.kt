/*
 * Turns a list index into a key by applying the item-based key function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

internal class PinnedItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
