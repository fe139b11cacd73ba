/*
 * Maps an index to the content type of the item there; index must lie within items.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
