package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

// Default content type for list items: always none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
