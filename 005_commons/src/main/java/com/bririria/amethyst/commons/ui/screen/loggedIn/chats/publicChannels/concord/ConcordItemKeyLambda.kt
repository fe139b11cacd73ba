/*
 * Turns an item-to-key function into an index-based key lookup over a fixed list of items.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

class ConcordItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
