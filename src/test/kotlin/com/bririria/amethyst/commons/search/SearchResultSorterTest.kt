/*
 * Checks SearchResultSorter on events and on people. Events sort newest or oldest by creation
 * time, or by a text relevance score; a blank query falls back to newest first. The score adds
 * weights for phrase and whole-word matches in content, larger weights for matches in an article
 * title, and at most 1 for recency. People sort by display name in either direction, or keep their
 * input order.
 */
package com.bririria.amethyst.commons.search

import com.bririria.amethyst.commons.model.User
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.utils.TimeUtils
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchResultSorterTest {
    private val pub = "b".repeat(64)

    /**
     * Builds a kind-1 event by the shared author whose 64-character id is one repeated character.
     */
    private fun note(
        id: Char,
        createdAt: Long,
        content: String,
    ) = Event(id.toString().repeat(64), pub, createdAt, 1, emptyArray(), content, "")

    @Test
    fun ordersByDateAndByRelevance() {
        val now = TimeUtils.now()
        val old = note('1', now - 300 * 24 * 3600, "kotlin tips for compose")
        val partial = note('2', now, "kotlinx is a library")
        val word = note('3', now - 10, "kotlin")
        // sameTimeA shares word's timestamp and follows it in both date orders, so ties keep the
        // input order.
        val sameTimeA = note('5', now - 10, "other")
        val events = listOf(old, partial, word, sameTimeA)

        assertEquals(listOf(partial, word, sameTimeA, old), SearchResultSorter.sortEvents(events, SearchSortOrder.NEWEST, ""))
        assertEquals(listOf(old, word, sameTimeA, partial), SearchResultSorter.sortEvents(events, SearchSortOrder.OLDEST, ""))
        // Phrase (10) + two whole words (5 + 5) beat one whole word (5), which beats a substring (2).
        assertEquals(listOf(old, word, partial, sameTimeA), SearchResultSorter.sortEvents(events, SearchSortOrder.RELEVANCE, "Kotlin tips"))
        // Blank text falls back to newest first.
        assertEquals(SearchResultSorter.sortEvents(events, SearchSortOrder.NEWEST, ""), SearchResultSorter.sortEvents(events, SearchSortOrder.RELEVANCE, " "))
    }

    @Test
    fun articleTitleBoostsTheScore() {
        val createdAt = TimeUtils.now()
        val article = LongFormContentEvent("4".repeat(64), pub, createdAt, arrayOf(arrayOf("title", "Kotlin tips")), "body", "")
        val plain = note('6', createdAt, "body")
        // Title phrase (15) + each title word (3 + 3), plus up to 1 for recency.
        val score = SearchResultSorter.scoreEvent(article, "kotlin tips")
        assertTrue(score > 21.0 && score <= 22.0, "score $score")
        // The plain note has the same body but no title, so only recency can add to its score.
        assertTrue(SearchResultSorter.scoreEvent(plain, "kotlin tips") <= 1.0)
    }

    @Test
    fun ordersPeopleByName() {
        fun user(
            c: Char,
            name: String,
        ) = User(c.toString().repeat(64)).apply {
            // Each user's metadata sets only name, which toBestDisplayName then returns.
            updateMetadata(MetadataEvent(c.toString().repeat(64), pubkeyHex, 1, emptyArray(), """{"name":"$name"}""", ""))
        }
        val people = listOf(user('a', "bob"), user('c', "Alice"), user('d', "carol"))
        assertEquals(listOf("Alice", "bob", "carol"), SearchResultSorter.sortPeople(people, SearchSortOrder.NAME_AZ).map { it.toBestDisplayName() })
        assertEquals(listOf("carol", "bob", "Alice"), SearchResultSorter.sortPeople(people, SearchSortOrder.NAME_ZA).map { it.toBestDisplayName() })
        // NEWEST is not a name order, so people keep their input order.
        assertEquals(people, SearchResultSorter.sortPeople(people, SearchSortOrder.NEWEST))
    }
}
