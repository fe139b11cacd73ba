/*
 * Adapts a content-type function that takes an item so it can be called with a list index.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

internal class PinnedItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
