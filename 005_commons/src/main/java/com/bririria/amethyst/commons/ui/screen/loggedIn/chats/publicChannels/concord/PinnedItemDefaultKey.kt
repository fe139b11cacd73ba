/*
 * Key function that returns null for any item passed to it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

internal object PinnedItemDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
