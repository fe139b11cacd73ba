package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

// Maps an index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type itself may be null.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
