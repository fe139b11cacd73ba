/*
 * Turns a per-search key function into a lookup by list index.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.search.SavedSearch

internal fun SearchEmptyStateKey(
    key: (SavedSearch) -> Any,
    items: List<SavedSearch>,
)=
    { index: Int ->
        key(items[index])
    }
