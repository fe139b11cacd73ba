package com.bririria.amethyst.commons.ui.actions.mediaServers

/**
 * Sibling of [ItemKeyAt] for the `contentType` parameter — applies
 * [contentType] to the row at `index`.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index contract as ItemKeyAt: index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
