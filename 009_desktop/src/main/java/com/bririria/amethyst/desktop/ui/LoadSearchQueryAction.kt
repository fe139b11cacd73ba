/*
 * Binds a query to a load callback; invoking it forwards that exact query.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.search.SearchQuery

internal class LoadSearchQueryAction(
    private val onLoadQuery: (SearchQuery) -> Unit,
    private val query: SearchQuery,
) : () -> Unit {
    override fun invoke() = onLoadQuery(query)
}
