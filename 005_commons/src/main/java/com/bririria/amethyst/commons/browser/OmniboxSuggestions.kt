/*
 * Builds omnibox suggestions in two steps. candidates merges history and web favorites into one
 * list with a single entry per address. rank scores those against the query, sorts them and caps
 * them at MAX_SUGGESTIONS. completion then turns the top suggestion into inline text, and target
 * decides which address a submitted text opens.
 */
package com.bririria.amethyst.commons.browser

import com.bririria.amethyst.commons.favorites.FavoriteApp

/**
 * The browser omnibox's suggestions: the pages of the history and the web favorites whose address
 * or title holds what is typed, and the address a typed text opens.
 */
object OmniboxSuggestions {
    /** A page the omnibox may suggest; [lastUsed] (milliseconds) is the last visit, or when it was starred. */
    data class Candidate(
        val url: String,
        val title: String?,
        val isFavorite: Boolean,
        val inHistory: Boolean,
        val lastUsed: Long,
    )

    /** One suggestion under the omnibox; [inHistory] offers "Remove from recent". */
    data class Suggestion(
        val url: String,
        val title: String?,
        val isFavorite: Boolean,
        val inHistory: Boolean,
    )

    /** How many suggestions show at most. */
    const val MAX_SUGGESTIONS = 8

    /** The history's pages and the web favorites, one candidate per address. */
    fun candidates(
        history: List<BrowserHistory.Entry>,
        favorites: List<FavoriteApp>,
    ): List<Candidate> {
        // When two favorites share an address, the later one wins.
        val starred = favorites.filterIsInstance<FavoriteApp.WebApp>().associateBy { it.url }
        // History comes first, in its own order; an untitled page borrows the favorite's name.
        val visited = history.map { Candidate(it.url, it.title ?: starred[it.url]?.name, it.url in starred, true, it.lastVisit) }
        val seen = history.mapTo(HashSet()) { it.url }
        // Favorites never visited follow the history, with their starring time as lastUsed.
        return visited + starred.values.filter { it.url !in seen }.map { Candidate(it.url, it.name, true, false, it.addedAt) }
    }

    /**
     * The candidates that match [query], best first: an address that starts with it (without its
     * scheme and `www.`), then one with a word (of the address or the title) that starts with it,
     * then one that holds it anywhere; favorites before the rest, then the most recent.
     */
    fun rank(
        query: String,
        candidates: List<Candidate>,
    ): List<Suggestion> {
        val q = query.trim().lowercase()
        // A blank query suggests nothing, though every candidate would contain it.
        if (q.isEmpty()) return emptyList()
        return candidates
            .mapNotNull { c -> score(q, c).takeIf { it > 0 }?.let { it to c } }
            .sortedWith(compareByDescending<Pair<Int, Candidate>> { it.first }.thenByDescending { it.second.isFavorite }.thenByDescending { it.second.lastUsed })
            .take(MAX_SUGGESTIONS)
            .map { (_, c) -> Suggestion(c.url, c.title, c.isFavorite, c.inHistory) }
    }

    private fun score(
        q: String,
        c: Candidate,
    ): Int {
        val url = c.url.lowercase()
        val title = c.title.orEmpty().lowercase()
        return when {
            bare(url).startsWith(q) || url.startsWith(q) -> 3
            words(url).any { it.startsWith(q) } || words(title).any { it.startsWith(q) } -> 2
            q in url || q in title -> 1
            else -> 0
        }
    }

    /**
     * Splits on each run of characters that are neither letters nor digits, so dots, slashes and
     * dashes separate words.
     */
    private fun words(text: String) = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** [url] without its scheme and a leading `www.`. */
    fun bare(url: String): String = url.substringAfter("://").removePrefix("www.")

    /**
     * The text [typed] completes to inline: the first suggestion's address when it starts with
     * [typed] (as typed, or without scheme and `www.`), else null.
     */
    fun completion(
        typed: String,
        suggestions: List<Suggestion>,
    ): String? {
        if (typed.isBlank() || typed.any { it.isWhitespace() }) return null
        val first = suggestions.firstOrNull() ?: return null
        val full = listOf(first.url, bare(first.url)).firstOrNull { it.startsWith(typed, ignoreCase = true) } ?: return null
        // Keeps the user's own letters and case for the typed part; when the typed text already is
        // the whole address, there is nothing to add and the result is null.
        return (typed + full.substring(typed.length)).takeIf { it.length > typed.length }
    }

    /**
     * The address [text] opens: itself when it names a scheme; `http://` for this machine or an IP
     * address; `https://` for a host name with a dot and no spaces; else a search of [engine].
     * Null when [text] is blank.
     */
    fun target(
        text: String,
        engine: SearchEngines.SearchEngine,
    ): String? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(t)) return t
        if (t.any { it.isWhitespace() }) return engine.urlFor(t)
        // The host is the text before any path or query, minus a trailing port: localhost:8080/x
        // gives localhost.
        val host = t.substringBefore('/').substringBefore('?').substringBeforeLast(':')
        if (host == "localhost" || Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(host)) return "http://$t"
        if (Regex("^[\\p{L}\\p{N}-]+(\\.[\\p{L}\\p{N}-]+)*\\.\\p{L}{2,}$").matches(host)) return "https://$t"
        return engine.urlFor(t)
    }
}
