package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

// Maps an item index to the key of the item at that position.
private class ItemsDefaultKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    operator fun invoke(index: Int) = key(items[index])

    /**
     * p1 must be a Number, and toInt truncates it, so 2.7 reads index 2.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
