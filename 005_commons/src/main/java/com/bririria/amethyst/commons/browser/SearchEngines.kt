package com.bririria.amethyst.commons.browser

import java.net.URLEncoder

/** The search engines the omnibox sends a text that is no address to. */
object SearchEngines {
    /** A search engine: [queryUrl] with the query appended, URL-encoded. */
    class SearchEngine(
        val name: String,
        val queryUrl: String,
    ) {
        fun urlFor(query: String): String = queryUrl + URLEncoder.encode(query, Charsets.UTF_8)
    }

    val DuckDuckGo = SearchEngine("DuckDuckGo", "https://duckduckgo.com/?q=")

    /** The engine the omnibox uses. */
    val default = DuckDuckGo
}
