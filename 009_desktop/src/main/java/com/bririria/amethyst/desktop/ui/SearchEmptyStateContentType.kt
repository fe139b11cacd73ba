/*
 * Turns a per-search content-type function into a lookup by list index.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.search.SavedSearch

internal fun SearchEmptyStateContentType(
    contentType: (SavedSearch) -> Any?,
    items: List<SavedSearch>,
)=
    { index: Int ->
        contentType(items[index])
    }
