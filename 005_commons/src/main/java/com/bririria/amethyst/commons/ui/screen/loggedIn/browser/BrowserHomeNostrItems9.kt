/*
 * Renders the grid cell at one index of the discovered Nostr apps, with open and add actions that
 * forward that entry's app to the given callbacks.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.favorites.FavoriteApp

class BrowserHomeNostrItems9(
    private val items: List<DiscoverNostrApp>,
    private val onOpenApp: (FavoriteApp) -> Unit,
    private val onAddApp: (FavoriteApp) -> Unit,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyGridItemScope,
        index: Int,
    ) {
        val entry = items[index]
        NostrAppRow(
            entry = entry,
            onOpen = remember(onOpenApp, entry) { OpenNostrAppAction9(onOpenApp, entry) },
            onAdd = remember(onAddApp, entry) { AddNostrAppAction9(onAddApp, entry) },
        )
    }

}
