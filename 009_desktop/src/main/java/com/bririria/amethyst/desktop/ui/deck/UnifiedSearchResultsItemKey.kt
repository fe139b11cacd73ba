/*
 * Adapts an index-and-item key function into an index-only key lookup over the list.
 */
package com.bririria.amethyst.desktop.ui.deck

internal class UnifiedSearchResultsItemKey(
    val key: (index: Int, item: Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
