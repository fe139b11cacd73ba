package com.bririria.amethyst.commons.search

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.util.sortedBySnapshot
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.utils.TimeUtils

/**
 * Sorts search results based on the selected sort order.
 */
object SearchResultSorter {
    /**
     * Sort events based on the selected sort order.
     *
     * @param events List of events to sort
     * @param order The sort order to apply
     * @param searchText The search text (used for RELEVANCE sorting)
     * @return Sorted list of events
     */
    fun sortEvents(
        events: List<Event>,
        order: SearchSortOrder,
        searchText: String,
    ): List<Event> =
        when (order) {
            // The id tiebreak gives a stable order among events with the same createdAt.
            SearchSortOrder.NEWEST ->
                events.sortedWith(
                    compareByDescending<Event> { it.createdAt }
                        .thenBy { it.id },
                )

            SearchSortOrder.OLDEST ->
                events.sortedWith(
                    compareBy<Event> { it.createdAt }
                        .thenBy { it.id },
                )

            SearchSortOrder.RELEVANCE -> {
                if (searchText.isBlank()) {
                    // If no search text, fall back to newest first
                    events.sortedWith(
                        compareByDescending<Event> { it.createdAt }
                            .thenBy { it.id },
                    )
                } else {
                    // sortedByDescending is stable and has no tiebreak, so equal scores keep input
                    // order. scoreEvent runs inside the comparator, so it may be called several
                    // times per event.
                    events.sortedByDescending { event ->
                        scoreEvent(event, searchText)
                    }
                }
            }

            SearchSortOrder.POPULAR -> {
                // Falls back to newest first
                events.sortedWith(
                    compareByDescending<Event> { it.createdAt }
                        .thenBy { it.id },
                )
            }
            else -> {
                // Other orders return the list in its original order.
                events
            }
        }

    /**
     * Sort people based on the selected sort order.
     *
     * @param people List of users to sort
     * @param order The sort order to apply
     * @return Sorted list of users
     */
    fun sortPeople(
        people: List<User>,
        order: SearchSortOrder,
    ): List<User> =
        when (order) {
            SearchSortOrder.NAME_AZ -> {
                // Sort by display name, computing each key once before sorting
                people.sortedBySnapshot { user ->
                    user.toBestDisplayName().lowercase()
                }
            }

            SearchSortOrder.NAME_ZA -> {
                // Keys here are recomputed on each comparison.
                people.sortedByDescending { user ->
                    user.toBestDisplayName().lowercase()
                }
            }
            else -> {
                people
            }
        }

    /**
     * Score an event's relevance to the search text.
     * Higher score = more relevant.
     *
     * Scoring components:
     * - Exact phrase match in content
     * - Word boundary match per word
     * - Partial match per word
     * - Title match (for articles)
     * - Recency bonus (smaller impact)
     *
     * @param event The event to score
     * @param searchText The search text
     * @return Relevance score (higher is more relevant)
     */
    fun scoreEvent(
        event: Event,
        searchText: String,
    ): Double {
        val query = searchText.trim().lowercase()
        val queryWords = query.split("\\s+".toRegex())

        // A blank query yields newest-first ordering, the same as the blank-text fallback in
        // sortEvents.
        if (query.isEmpty()) return event.createdAt.toDouble()

        var score = 0.0
        val content = event.content.lowercase()

        // === Content Matching ===

        // Exact phrase match
        if (content.contains(query)) {
            score += 10.0
        }

        // Word-boundary matches for each word
        queryWords.forEach { word ->
            if (word.isEmpty()) return@forEach

            // Regex.escape makes punctuation in a query word match literally. A whole-word hit and
            // a substring hit are exclusive, so each word adds at most 5.
            val wordBoundaryPattern = "\\b${Regex.escape(word)}\\b".toRegex()
            if (wordBoundaryPattern.containsMatchIn(content)) {
                // Complete word match (higher than partial)
                score += 5.0
            } else if (content.contains(word)) {
                // Partial match (substring anywhere)
                score += 2.0
            }
        }

        // === Article Title Boost ===

        if (event is LongFormContentEvent) {
            val title = event.title()?.lowercase()
            if (title != null) {
                // Exact phrase in title (higher boost)
                if (title.contains(query)) {
                    score += 15.0
                }

                // Word matches in title
                queryWords.forEach { word ->
                    if (word.isNotEmpty() && title.contains(word)) {
                        // This is a plain substring test on top of the phrase boost. "kotlin tips"
                        // found whole in a title adds 15 + 3 + 3 = 21.
                        score += 3.0
                    }
                }
            }
        }

        // === Recency Bonus ===
        // Prefer newer events, but with smaller weight (max ~1 point)
        val now = TimeUtils.now()
        val maxAge = 365L * 24 * 3600 // 1 year in seconds
        // Future-dated events count as one second old and get a recency bonus of almost exactly
        // 1.0.
        val age = (now - event.createdAt).coerceAtLeast(1)
        // The bonus falls linearly to 0 at one year old. An event half a year old gets about 0.5.
        // The bonus never exceeds 1.0, so it cannot outrank a single partial match worth 2.0.
        val recencyScore = 1.0 - (age.toDouble() / maxAge).coerceIn(0.0, 1.0)
        score += recencyScore

        return score
    }
}
