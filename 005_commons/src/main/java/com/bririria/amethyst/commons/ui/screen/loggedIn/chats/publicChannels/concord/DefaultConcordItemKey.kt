/*
 * Item key function that ignores its argument and always returns null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

object DefaultConcordItemKey : (Any?) -> Nothing? {

    override fun invoke(key: Any?): Nothing? = null
}
