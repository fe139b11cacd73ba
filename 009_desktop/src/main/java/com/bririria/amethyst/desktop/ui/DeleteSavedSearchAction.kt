/*
 * Binds a saved search to a delete callback; invoking it passes that search's id.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.search.SavedSearch

internal class DeleteSavedSearchAction(
    private val onDeleteSaved: (String) -> Unit,
    private val saved: SavedSearch,
) : () -> Unit {
    override fun invoke() {
        onDeleteSaved(saved.id)
    }
}
