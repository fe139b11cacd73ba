package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.browser.SuggestedWebApp
import com.bririria.amethyst.commons.favorites.FavoriteApp

/**
 * Item content for the suggested web apps in the browser home grid. The
 * per-row click handlers are remembered per callback and entry.
 */
class BrowserHomeSuggestedItems(
    private val items: List<SuggestedWebApp>,
    private val iconKeys: Set<String>,
    private val onOpenApp: (FavoriteApp) -> Unit,
    private val onAddApp: (FavoriteApp) -> Unit,
) {
    /**
     * scope is never read. Every row gets the same iconKeys set.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
        val entry = items[index]
        SuggestedRow(
            entry = entry,
            iconKeys = iconKeys,
            onOpen = remember(onOpenApp, entry) { OpenSuggestedAppAction(onOpenApp, entry) },
            onAdd = remember(onAddApp, entry) { AddSuggestedAppAction(onAddApp, entry) },
        )
    }
}
