package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

// Default content type for every list item: none.
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, null included.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
