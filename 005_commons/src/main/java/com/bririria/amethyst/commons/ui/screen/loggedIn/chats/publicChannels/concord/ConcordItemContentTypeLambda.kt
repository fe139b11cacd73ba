/*
 * Turns an item-to-content-type function into an index-based lookup over a fixed list of items.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

class ConcordItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
