package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

/**
 * Content type that represents the absence of a content type ([null]).
 *
 * @see LazyListScope.items
 */
object NullContentType2 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a distinct content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
