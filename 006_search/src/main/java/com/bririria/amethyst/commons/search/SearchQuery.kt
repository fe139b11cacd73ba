/*
 * Holds a parsed search and turns it into one relay Filter. Empty lists and blank text become null
 * in the filter, so those fields are left out instead of being sent empty.
 */
package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.filters.Filter
import kotlinx.serialization.Serializable

/**
 * A parsed search: free [text] for the relay's NIP-50 `search` field plus the structured parts the
 * query string names (`from:`, `kind:`, `#hashtag`, `since:`, `until:`). [QuerySerializer] reads
 * and writes the string form.
 */
@Immutable
@Serializable
data class SearchQuery(
    val text: String = "",
    val authors: List<HexKey> = emptyList(),
    val kinds: List<Int> = emptyList(),
    val hashtags: List<String> = emptyList(),
    /** Inclusive lower bound, in seconds. */
    val since: Long? = null,
    /** Inclusive upper bound, in seconds. */
    val until: Long? = null,
    /** Relay group ids (NIP-29 `h` tags). */
    val groups: List<String> = emptyList(),
) {
    /**
     * Blank text counts as empty, which matches toFilter, since toFilter sends no search for blank
     * text.
     */
    fun isEmpty(): Boolean =
        text.isBlank() && authors.isEmpty() && kinds.isEmpty() && hashtags.isEmpty() && groups.isEmpty() && since == null && until == null

    /** The relay filter for this query: hashtags go in `#t`, groups in `#h`, the text in NIP-50 `search`. */
    fun toFilter(limit: Int? = null): Filter =
        Filter(
            authors = authors.ifEmpty { null },
            kinds = kinds.ifEmpty { null },
            tags = (mapOf("t" to hashtags, "h" to groups).filterValues { it.isNotEmpty() }).ifEmpty { null },
            since = since,
            until = until,
            limit = limit,
            search = text.trim().ifEmpty { null },
        )
}
