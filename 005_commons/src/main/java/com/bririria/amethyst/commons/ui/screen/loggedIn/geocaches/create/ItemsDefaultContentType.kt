package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

// Maps an item index to the content type of the item at that position.
private class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    operator fun invoke(index: Int) = contentType(items[index])

    /**
     * A non-Number argument throws ClassCastException, and an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
