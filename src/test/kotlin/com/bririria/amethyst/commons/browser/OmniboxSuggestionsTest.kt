/*
 * Tests the browser address bar logic. candidates merges history with web favorites into one entry
 * per URL, and rank filters and orders those for the typed text. completion gives the inline text
 * for the first suggestion, and target turns the text into an address or a search URL.
 * onBrowserValueChange ties these to Compose state: it writes the completed text into the field
 * and selects the added part as a ghost that a deletion removes.
 */
package com.bririria.amethyst.commons.browser

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bririria.amethyst.commons.browser.OmniboxSuggestions.Candidate
import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.ui.screen.loggedIn.browser.onBrowserValueChange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OmniboxSuggestionsTest {
    /**
     * The order of this list is the order candidates keeps for history entries.
     */
    private val history =
        listOf(
            BrowserHistory.Entry("https://news.example.org/today", "Daily news", 300),
            BrowserHistory.Entry("https://www.example.com/", "Example", 200),
            BrowserHistory.Entry("http://localhost:8000/docs/", null, 100),
        )

    @Test
    fun historyAndWebFavoritesMakeOneCandidatePerAddress() {
        // One favorite repeats a history URL and the other exists only as a favorite.
        val favorites = listOf(FavoriteApp.WebApp("https://www.example.com/", "Starred example", 50), FavoriteApp.WebApp("https://shop.example.net/", "Shop", 400))
        val candidates = OmniboxSuggestions.candidates(history, favorites)
        // History order is kept, the duplicate stays in its history place, and favorite-only URLs
        // are appended after.
        assertEquals(listOf("https://news.example.org/today", "https://www.example.com/", "http://localhost:8000/docs/", "https://shop.example.net/"), candidates.map { it.url })
        assertEquals(listOf(false, true, false, true), candidates.map { it.isFavorite })
        assertEquals(listOf(true, true, true, false), candidates.map { it.inHistory })
        // For the duplicate, the history title wins over the favorite's title.
        assertEquals("Example", candidates[1].title)
    }

    @Test
    fun rankingPutsAddressPrefixesFirstThenWordsThenAnyMatchWithFavoritesAndRecentOnesFirst() {
        // The fields are url, title, isFavorite, inHistory and a last number. Within a tier, a
        // larger last number ranks first.
        val candidates =
            listOf(
                Candidate("https://docs.example.org/", null, false, true, 10),
                Candidate("https://blog.example.org/readme-docs", null, false, true, 30),
                Candidate("https://mydocs.example.org/", null, false, true, 40),
                Candidate("https://www.docs.example.net/", null, true, false, 5),
                Candidate("https://else.example.org/", "Team docs", false, true, 20),
                Candidate("https://unrelated.example.org/", null, false, true, 50),
            )
        // Expected order: the favorite first, even though its last value 5 is the smallest. Next
        // comes the host prefix docs, then the word matches ordered 30 before 20. The mid-word
        // mydocs is last and unrelated is dropped. The query is trimmed and matched without regard
        // to case.
        assertEquals(
            listOf("https://www.docs.example.net/", "https://docs.example.org/", "https://blog.example.org/readme-docs", "https://else.example.org/", "https://mydocs.example.org/"),
            OmniboxSuggestions.rank(" Docs", candidates).map { it.url },
        )
        assertEquals(emptyList(), OmniboxSuggestions.rank("  ", candidates))
        val many = (1..20).map { Candidate("https://site$it.example.org/", null, false, true, it.toLong()) }
        // Twenty matches are cut down to MAX_SUGGESTIONS.
        assertEquals(OmniboxSuggestions.MAX_SUGGESTIONS, OmniboxSuggestions.rank("site", many).size)
    }

    @Test
    fun completionFollowsTheFirstSuggestionOnlyWhileItStartsWithTheTypedText() {
        val suggestions = OmniboxSuggestions.rank("loc", OmniboxSuggestions.candidates(history, emptyList()))
        // Typed without a scheme, the completion is the suggestion's URL with its scheme removed.
        assertEquals("localhost:8000/docs/", OmniboxSuggestions.completion("loc", suggestions))
        // When the scheme is typed, the completion keeps it.
        assertEquals("http://localhost:8000/docs/", OmniboxSuggestions.completion("http://lo", suggestions))
        // The typed letters keep their case and only the rest comes from the suggestion.
        assertEquals("LOCalhost:8000/docs/", OmniboxSuggestions.completion("LOC", suggestions))
        // docs matches the first suggestion only mid-URL, not as a prefix, so there is nothing to
        // complete inline.
        assertNull(OmniboxSuggestions.completion("docs", OmniboxSuggestions.rank("docs", OmniboxSuggestions.candidates(history, emptyList()))))
        assertNull(OmniboxSuggestions.completion("localhost:8000/docs/", suggestions))
        // Text with a space is never completed.
        assertNull(OmniboxSuggestions.completion("lo c", suggestions))
    }

    @Test
    fun typedTextOpensAsAnAddressOrAsASearch() {
        val engine = SearchEngines.default
        // Surrounding spaces are trimmed, and localhost with a port gets http.
        assertEquals("http://localhost:8000/a", OmniboxSuggestions.target(" localhost:8000/a ", engine))
        // A bare IP address with a port also gets http.
        assertEquals("http://10.0.0.2:8080/", OmniboxSuggestions.target("10.0.0.2:8080/", engine))
        // A dotted host with a path gets https.
        assertEquals("https://example.org/path?q=1", OmniboxSuggestions.target("example.org/path?q=1", engine))
        assertEquals("ftp://files.example.org", OmniboxSuggestions.target("ftp://files.example.org", engine))
        // Text with spaces goes to the search engine.
        assertEquals(engine.urlFor("nostr apps"), OmniboxSuggestions.target("nostr apps", engine))
        // A dot alone does not make an address: readme.md5sum is searched, while example.org above
        // became https.
        assertEquals(engine.urlFor("readme.md5sum"), OmniboxSuggestions.target("readme.md5sum", engine))
        assertEquals(engine.urlFor("kotlin"), OmniboxSuggestions.target("kotlin", engine))
        assertNull(OmniboxSuggestions.target("   ", engine))
    }

    @Test
    fun typingCompletesInlineAndDeletingDropsTheGhost() {
        val field = mutableStateOf(TextFieldValue())
        val ghost = mutableStateOf<TextRange?>(null)
        // A one-slot cache pairing typed text with its ranked suggestions, which
        // onBrowserValueChange reuses between edits.
        val ranking = arrayOfNulls<Pair<String, List<OmniboxSuggestions.Suggestion>>>(1)
        val candidates = OmniboxSuggestions.candidates(history, emptyList())
        // Typing new completes to news.example.org/today, which is 22 characters. Range 3 to 22 is
        // the ghost, and it is also selected, so further typing replaces it.
        onBrowserValueChange(field, ranking, candidates, ghost, TextFieldValue("new", TextRange(3)))
        assertEquals("news.example.org/today", field.value.text)
        assertEquals(TextRange(3, 22), ghost.value)
        assertEquals(TextRange(3, 22), field.value.selection)
        // Backspace removes the selected ghost: the typed text stays, uncompleted.
        onBrowserValueChange(field, ranking, candidates, ghost, TextFieldValue("new", TextRange(3)))
        assertEquals("new", field.value.text)
        assertNull(ghost.value)
        // No candidates, no completion.
        onBrowserValueChange(field, ranking, null, ghost, TextFieldValue("newz", TextRange(4)))
        assertEquals("newz", field.value.text)
        assertNull(ghost.value)
    }
}
