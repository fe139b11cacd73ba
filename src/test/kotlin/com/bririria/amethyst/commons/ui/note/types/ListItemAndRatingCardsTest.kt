/*
 * Tests the cards and view models for list items, entity ratings and capability events. A header
 * event (kind 39998) declares a list's names, an optional community and its fields. Items (kind
 * 39999) point at that header through a z tag, and dListHeaderView and dListItemView turn those
 * tags into title, summary, facts and missing or undeclared fields. A rating event (kind 31999)
 * maps a value between 0 and 1 onto five stars, and formatStars rounds that for display. The UI
 * test consumes every event into LocalCache, so the item cards can find their headers, and then
 * asserts on the rendered text.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.amethyst.commons.decentralizedLists.dListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.dListItemView
import com.bririria.amethyst.commons.decentralizedLists.tiers.DListConceptView
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.note.NoteRenderer
import com.bririria.amethyst.commons.ui.note.rendererFor
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.experimental.ratings.EntityRatingEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.testing.runUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ListItemAndRatingCardsTest {
    /**
     * One key signs every event, so me is the pubkey inside each item's z tag and each rating's a
     * tag.
     */
    private val author = NostrSignerInternal(KeyPair())
    private val me = author.pubKey

    private fun event(
        kind: Int,
        content: String,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(author.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

    /**
     * Builds a header for list d. The names tag holds d without a trailing "s" and d itself, the a
     * tag appears only when a community is given, and "name" is the only required field. Worked
     * example: header("shops", null, "name", "website") gives the names tag shop and shops, a
     * required string field "name", and an optional url field "website".
     */
    private fun header(
        d: String,
        community: String?,
        vararg fields: String,
    ) = event(
        39998,
        "",
        arrayOf("d", d),
        arrayOf("names", d.removeSuffix("s"), d),
        *listOfNotNull(community?.let { arrayOf("a", it) }).toTypedArray(),
        *fields.map { arrayOf("field", it, if (it == "name") "required" else "optional", if (it == "website") "url" else "string") }.toTypedArray(),
    )

    /**
     * An item is kind 39999 with its own d tag and a z tag naming the header's address,
     * 39998:me:list.
     */
    private fun item(
        list: String,
        d: String,
        vararg tags: Array<String>,
    ) = event(39999, "", arrayOf("d", d), arrayOf("z", "39998:$me:$list"), *tags)

    /**
     * Capability JSON whose id is a 64-character key followed by a path. Its operations include an
     * empty string, and its lanes repeat the ws transport.
     */
    private val capability =
        """{"id":"${"a".repeat(64)}/tools/translate","profile":"service","summary":"Translates text",""" +
            """"binding_contract":{"operations":["translate.text",""],"service":{"lanes":[{"transport":"ws"},{"transport":"http"},{"transport":"ws"}]}}}"""

    @Test
    fun listItemsAndRatingsTakeTheirOwnRenderers() {
        // The item needs only its kinds and tags to be dispatched; its header does not have to
        // exist.
        assertEquals(NoteRenderer.DListItem, rendererFor(item("books", "x", arrayOf("title", "X"))))
        assertEquals(NoteRenderer.EntityRating, rendererFor(event(31999, "", arrayOf("d", "x"), arrayOf("rating", "0.5", "book"))))
        assertEquals(NoteRenderer.CapabilityDiscovery, rendererFor(event(30185, "{}", arrayOf("d", "x"))))
    }

    @Test
    fun aBookAGitHubAccountAnOtherItemAndARatingShowInTheirCards() =
        runUiTest {
            val events =
                listOf(
                    header("books", DListConceptView.BOOK.community, "title", "author"),
                    header("devs", DListConceptView.GITHUB_ACCOUNT.community, "github-username", "description"),
                    header("shops", null, "name", "website"),
                    item("books", "hobbit", arrayOf("title", "The Hobbit"), arrayOf("author", "Tolkien, J. R. R."), arrayOf("subject", "Fantasy")),
                    item("books", "silmarillion", arrayOf("title", "The Silmarillion"), arrayOf("author", "J. R. R. Tolkien")),
                    item("devs", "octo", arrayOf("github-username", "@octocat"), arrayOf("description", "Mascot")),
                    item("shops", "corner", arrayOf("name", "Corner shop"), arrayOf("website", "https://corner.example/"), arrayOf("title", "Corner")),
                    event(31999, "Read it twice.", arrayOf("d", "hobbit"), arrayOf("a", "39999:$me:hobbit"), arrayOf("rating", "0.9", "books")),
                    event(30185, capability, arrayOf("d", "translate"), arrayOf("t", "test")),
                )
            events.forEach { LocalCache.justConsume(it, null, true) }
            // drop(3) skips the three headers. Every remaining event is addressable, so each is
            // looked up by its address.
            val notes = events.drop(3).map { LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(it)!!)!! }
            val accountViewModel = mockAccountViewModel()
            setContent { Column(Modifier.verticalScroll(rememberScrollState())) { notes.forEach { NoteCompose(it, accountViewModel, EmptyNav()) } } }

            // Waits because the author link shows up only once both books are available to the
            // card.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasText("More by J. R. R. Tolkien")).fetchSemanticsNodes().isNotEmpty() }
            // Both spellings, "Tolkien, J. R. R." and "J. R. R. Tolkien", are shown as "by J. R.
            // R. Tolkien", so the inverted form is read as first name then last name.
            onAllNodesWithText("by J. R. R. Tolkien").assertCountEquals(2)
            // The leading "@" of the GitHub username is dropped.
            onNodeWithText("octocat").assertExists()
            onNodeWithText("Mascot").assertExists()
            onNodeWithText("https://corner.example/").assertExists()
            // The rating value 0.9 becomes 0.9 × 5 = 4.5 stars.
            onNodeWithText("4.5").assertExists()
            onNodeWithText("Read it twice.").assertExists()
            // The capability's path drops the root key; lanes give its transports, sorted and once each.
            onNodeWithText("tools/translate").assertExists()
            // The t tag "test" is shown capitalised.
            onNodeWithText("Test").assertExists()
            onNodeWithText("translate.text").assertExists()
            // The lanes list ws, http and ws, but each transport shows once, so "http" appears
            // exactly once.
            onAllNodesWithText("http").assertCountEquals(1)
        }

    @Test
    fun aHeaderDeclaresTheFieldsAnItemIsReadBy() {
        val community = DListConceptView.BOOK.community
        val header =
            dListHeaderView(
                arrayOf(
                    arrayOf("names", "shop", "shops"),
                    arrayOf("a", community),
                    arrayOf("field", "name", "required", "string"),
                    arrayOf("field", "phone", "optional", "tel"),
                    arrayOf("field", "city", "required", "string"),
                    arrayOf("field", "web", "optional", "url"),
                    arrayOf("display", "title", "name"),
                    arrayOf("display", "fact", "phone"),
                ),
            )!!
        // An a tag naming a known community makes the header affiliated.
        assertEquals(false, header.unaffiliated)
        val view = dListItemView(arrayOf(arrayOf("d", "x"), arrayOf("z", "z"), arrayOf("name", "Corner"), arrayOf("phone", "+1 555 0100"), arrayOf("city", ""), arrayOf("colour", "red"), arrayOf("web", "https://corner.example")), "Open late", header)
        // Worked example: the display title field "name" gives "Corner", and the content gives the
        // summary. The required field city is present but empty, so it is listed as missing.
        assertEquals(Triple("Corner", "Open late", listOf("city")), Triple(view.title, view.summary, view.missing))
        // phone is a display fact of type tel. Its spaces are dropped, and the link becomes
        // "tel:+15550100".
        assertEquals(listOf("phone" to "tel:+15550100"), view.facts.map { it.field to it.href })
        // The optional url field, which is not displayed, goes to moreFields with its value as the
        // link.
        assertEquals(listOf("web" to "https://corner.example"), view.moreFields.map { it.field to it.href })
        // Of the item's tags, only colour is outside the header's fields; the d and z tags are not
        // reported.
        assertEquals(listOf("colour"), view.undeclared.map { it.field })
        // Without a names tag there is no header; without a header nothing is declared.
        assertNull(dListHeaderView(arrayOf(arrayOf("field", "name"))))
        // Without a header the view is not defined, and even its name tag counts as undeclared.
        assertTrue(dListItemView(arrayOf(arrayOf("name", "Corner")), "", null).let { !it.defined && it.undeclared.size == 1 })
    }

    @Test
    fun aRatingIsScoredOnFiveStarsFromItsValueBetweenZeroAndOne() {
        fun rating(vararg value: String) = Event.fromJson(author.signSync<Event>(1, 31999, arrayOf(arrayOf("d", "x"), arrayOf("rating", *value)), "").toJson()) as EntityRatingEvent
        // Stars are value × 5, and the mark is the rating tag's third element.
        assertEquals(4.5, rating("0.9", "book").stars())
        assertEquals("book", rating("0.9", "book").mark())
        // A value of 4 is outside 0 to 1, so there are no stars, and a missing third element gives
        // an empty mark.
        assertNull(rating("4").stars())
        assertEquals("", rating("0.2").mark())
        // Stars are shown with one decimal, so 3.45 becomes "3.5".
        assertEquals("3.5", formatStars(3.45))
    }
}
