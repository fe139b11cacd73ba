/*
 * Wraps an open-app callback and one discovered entry into a no-argument action that passes the
 * entry's app to that callback.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp

internal class OpenNostrAppAction9(
    private val onOpenApp: (FavoriteApp) -> Unit,
    private val entry: DiscoverNostrApp,
) : () -> Unit {
    override fun invoke() = onOpenApp(entry.app)
}
