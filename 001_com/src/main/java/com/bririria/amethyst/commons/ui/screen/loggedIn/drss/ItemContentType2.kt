package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

/**
 * Maps an item index to the content type the user provided for the item at that index.
 */
class ItemContentType2(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Unlike the key, null is an allowed result here. An index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
