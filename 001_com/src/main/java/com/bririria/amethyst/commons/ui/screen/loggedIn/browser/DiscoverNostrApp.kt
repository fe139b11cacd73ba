package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp
import org.jetbrains.compose.resources.StringResource

/**
 * Pairs a Nostr app with optional description and a string-resource label.
 */
data class DiscoverNostrApp(
    val app: FavoriteApp.NostrApp,
    val description: String?,
    val fallbackLabel: StringResource,
)
