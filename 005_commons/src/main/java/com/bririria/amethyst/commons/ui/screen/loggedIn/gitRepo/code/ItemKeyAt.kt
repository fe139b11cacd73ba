package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

// Maps an index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
