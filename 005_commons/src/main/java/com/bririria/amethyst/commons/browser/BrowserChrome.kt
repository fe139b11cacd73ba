/*
 * Describes the browser pill's buttons and connection state, and derives the host shown for a
 * page. toggleWebFavorite stars or unstars a page in the favorites registry, matched by the id its
 * WebApp gets.
 */
package com.bririria.amethyst.commons.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry

/** The browser pill's chrome: what its buttons do and how a page's connection stands. */
object BrowserChrome {
    /** A button of the pill; the site window that carries the pill carries it out. */
    enum class Action {
        FAVORITE,
        RELOAD,
        CONSOLE,
        CLOSE,
        SITE_SETTINGS,
        SITE_DATA,
        ACCESS_INFO,
    }

    /** How the page is reached: over TLS, or in the clear. */
    enum class Security {
        HTTPS,
        INSECURE,
        ;

        companion object {
            /**
             * The match ignores case; every other scheme, http, file or none, counts as INSECURE.
             */
            fun of(url: String): Security = if (url.startsWith("https://", ignoreCase = true)) HTTPS else INSECURE
        }
    }

    /** The host the origin chip shows: [url]'s host, or [url] itself when it has none. */
    fun origin(url: String): String = OmniboxSuggestions.bare(url).substringBefore('/').ifBlank { url }
}

/** Stars [url] (named [title], else its origin) as a web favorite, or takes the star off when it has one. */
fun FavoriteAppsRegistry.toggleWebFavorite(
    url: String,
    title: String?,
    now: Long = System.currentTimeMillis(),
) {
    val app = FavoriteApp.WebApp(url, title?.takeIf { it.isNotBlank() } ?: BrowserChrome.origin(url), now)
    // now matters only when the page is added.
    if (favorites.value.any { it.id == app.id }) remove(app.id) else add(app)
}
