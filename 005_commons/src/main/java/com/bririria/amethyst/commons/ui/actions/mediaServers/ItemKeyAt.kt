package com.bririria.amethyst.commons.ui.actions.mediaServers

/**
 * Lazy-list `key = ...` lambda that derives the slot identifier from the
 * row at `index` by applying [key] to it.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list's count.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
