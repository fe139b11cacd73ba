package com.bririria.amethyst.desktop.ui

/** Maps an item index to its content type using the provided function. */
class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
