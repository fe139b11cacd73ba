/*
 * Binds a saved search to a load callback as a zero-argument function.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.search.SavedSearch
import com.bririria.amethyst.commons.search.SearchQuery

internal class LoadSavedSearchAction(
    private val onLoadQuery: (SearchQuery) -> Unit,
    private val saved: SavedSearch,
) : () -> Unit {
    /**
     * Passes the search's stored query rather than its id.
     */
    override fun invoke() {
        onLoadQuery(saved.query)
    }
}
