/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

private class EntryItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
