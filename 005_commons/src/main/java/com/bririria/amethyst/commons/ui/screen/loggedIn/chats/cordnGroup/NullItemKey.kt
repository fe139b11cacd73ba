package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

/**
 * Maps every item to null.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null key, so keys never distinguish items.
     */
    override fun invoke(it: Any?): Any? = null
}
