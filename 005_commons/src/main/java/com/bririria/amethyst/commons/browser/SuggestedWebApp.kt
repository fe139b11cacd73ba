package com.bririria.amethyst.commons.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp

/** A web app the browser home suggests: [app] is what opening or starring it hands on. */
data class SuggestedWebApp(
    val app: FavoriteApp.WebApp,
    val description: String?,
)
