package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

// Gives every grid item no content type.
object SuggestionGridNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so any value, including null, yields null.
     */
    override fun invoke(it: Any?) = null
}
