/*
 * Wraps an add-app callback and one discovered entry into a no-argument action that passes the
 * entry's app to that callback.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp

internal class AddNostrAppAction9(
    private val onAddApp: (FavoriteApp) -> Unit,
    private val entry: DiscoverNostrApp,
) : () -> Unit {
    override fun invoke() = onAddApp(entry.app)
}
