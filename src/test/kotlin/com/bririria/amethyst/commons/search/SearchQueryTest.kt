/*
 * Checks that QuerySerializer.parse turns key:value tokens, hashtags and free text into a
 * structured query. It also checks that toFilter maps that query to a filter with search text, tag
 * filters and a time range, and that serialize and parse round-trip. Tokens whose values cannot be
 * read stay in the free text. SavedSearchStore keeps saved queries in a file that a fresh store
 * reloads.
 */
package com.bririria.amethyst.commons.search

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SearchQueryTest {
    private val alice = "a".repeat(64)

    @Test
    fun queryStringBecomesNip50FilterAndRoundTrips() {
        val query = QuerySerializer.parse("""kind:article from:${NPub.create(alice)} in:devs #Kotlin since:2024-01-02 until:2024-01-03 "compose desktop" tips""")

        // kind:article resolves through an alias to 30023, and from: decodes the npub back to the
        // hex key.
        assertEquals(listOf(30023), query.kinds)
        assertEquals(listOf(alice), query.authors)
        // Hashtags are lower-cased.
        assertEquals(listOf("kotlin"), query.hashtags)
        // Only the quoted phrase and the loose word remain as text, with the quotes kept.
        assertEquals("\"compose desktop\" tips", query.text)

        val filter = query.toFilter(limit = 50)
        assertEquals("\"compose desktop\" tips", filter.search)
        // #Kotlin becomes a t tag filter and in:devs an h tag filter.
        assertEquals(mapOf("t" to listOf("kotlin"), "h" to listOf("devs")), filter.tags)
        // since maps to the first second of its day and until to the last second of its day, both
        // in UTC, so the two values are 172,799 seconds apart.
        assertEquals(1_704_153_600L, filter.since)
        assertEquals(1_704_326_399L, filter.until)

        val inRange = Event("1".repeat(64), alice, 1_704_200_000, 30023, arrayOf(arrayOf("t", "kotlin"), arrayOf("h", "devs")), "Compose tips", "")
        // 1,704,200,000 lies inside the range and 1,704,400,000 is after until, so the second
        // event fails on time alone.
        assertTrue(filter.copy(search = "tips").match(inRange))
        assertFalse(filter.copy(search = "tips").match(Event("2".repeat(64), alice, 1_704_400_000, 30023, arrayOf(arrayOf("t", "kotlin"), arrayOf("h", "devs")), "Compose tips", "")))

        // Serializing and parsing again yields an equal query.
        assertEquals(query, QuerySerializer.parse(QuerySerializer.serialize(query)))
    }

    @Test
    fun unreadableTokensStayInTheText() {
        val query = QuerySerializer.parse("from:nobody kind:nosuchkind since:yesterday kind:7")
        // Tokens whose values cannot be read stay in the text in their original order, while
        // kind:7 is taken as a number.
        assertEquals("from:nobody kind:nosuchkind since:yesterday", query.text)
        assertEquals(listOf(7), query.kinds)
        assertEquals(null, query.since)
        // Upper-case ART matches only the article alias, so candidate lookup ignores case.
        assertEquals(listOf("article"), KindRegistry.candidates("ART").map { it.alias })
    }

    @Test
    fun savedSearchesSurviveARestartAndDelete() {
        val file = Files.createTempDirectory("saved").resolve("searches.json").toFile()
        val store = SavedSearchStore(file)
        // With an empty label, the saved label comes out as the query's text.
        val saved = runBlocking { store.save("", QuerySerializer.parse("#nostr relays")) }
        assertEquals("#nostr relays", saved.label)

        val reopened = SavedSearchStore(file)
        // A second store on the same file holds the entry as soon as it is built, with no load
        // call.
        assertEquals(listOf(saved), reopened.saved.value)
        runBlocking { reopened.delete(saved.id) }
        assertEquals(emptyList(), SavedSearchStore(file).saved.value)
    }
}
