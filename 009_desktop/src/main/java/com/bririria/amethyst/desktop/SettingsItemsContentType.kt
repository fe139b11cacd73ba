/*
 * Maps a list index to the content type computed for that index's item.
 */
package com.bririria.amethyst.desktop

class SettingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
