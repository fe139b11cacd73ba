package com.bririria.amethyst.desktop.ui.deck

/** Default content type: touches the item, then reports no type. */
internal class UnifiedSearchResultsNoKey(
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
