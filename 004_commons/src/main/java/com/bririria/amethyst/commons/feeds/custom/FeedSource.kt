/*
 * Describes where a feed's notes come from as a serializable sealed type whose variants are tagged
 * "filter" and "global", and turns each variant into the relay filter for its newest events.
 */
package com.bririria.amethyst.commons.feeds.custom

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.search.SearchQuery
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.bririria.quartz.nip01Core.relay.filters.Filter as RelayFilter

/** Where a feed's notes come from. */
@Immutable
@Serializable
sealed interface FeedSource {
    /** The relay filter that fills the feed, newest [limit] events. */
    fun toFilter(limit: Int): RelayFilter

    /** A feed the user defined with a query (kinds, authors, hashtags, NIP-50 search text); editable. */
    @Serializable
    @SerialName("filter")
    data class Filter(
        val query: SearchQuery,
    ) : FeedSource {
        /**
         * A query with no kinds is limited to kind 1. For example, a hashtag query with empty
         * kinds asks for text notes with that tag, while explicit kinds pass through unchanged.
         */
        override fun toFilter(limit: Int): RelayFilter = query.copy(kinds = query.kinds.ifEmpty { listOf(1) }).toFilter(limit)
    }

    /** Every recent text note the relays hold: the bundled default feed. */
    @Serializable
    @SerialName("global")
    data object Global : FeedSource {
        /**
         * The only constraint is kind 1, with no authors or tags, so any relay may answer with its
         * newest [limit] text notes.
         */
        override fun toFilter(limit: Int): RelayFilter = RelayFilter(kinds = listOf(1), limit = limit)
    }
}
