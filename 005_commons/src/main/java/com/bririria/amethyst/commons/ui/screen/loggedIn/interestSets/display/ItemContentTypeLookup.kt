/*
 * Maps a list index to the content type of the item at that index.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
