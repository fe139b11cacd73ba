/*
 * Finds the search token around the text cursor and chooses which picker the field should open for
 * it. at widens from the cursor to the surrounding non-blank word and cuts the part before the
 * cursor at its first colon. It then matches the lower-cased prefix against the QuerySerializer
 * constants.
 */
package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable

/**
 * A `prefix:value` word of the query text: it spans [start] until [end] (exclusive), and [partial]
 * is the value typed so far (up to the cursor).
 */
@Immutable
data class SearchToken(
    val start: Int,
    val end: Int,
    val prefix: String,
    val partial: String,
)

/** The picker the search field opens for the token under the cursor. */
@Immutable
sealed interface ActivePicker {
    val token: SearchToken

    /** `from:` a person. */
    data class People(
        override val token: SearchToken,
    ) : ActivePicker

    /** `in:` a relay group. */
    data class Group(
        override val token: SearchToken,
    ) : ActivePicker

    /** `kind:` an event kind. */
    data class Kind(
        override val token: SearchToken,
    ) : ActivePicker

    /** `since:` or `until:` a day. */
    data class Calendar(
        override val token: SearchToken,
    ) : ActivePicker

    companion object {
        /** The picker for the word of [text] that the [cursor] stands in or at the end of; null when it is no token. */
        fun at(
            text: CharSequence,
            cursor: Int,
        ): ActivePicker? {
            if (cursor < 0 || cursor > text.length) return null
            var start = cursor
            // Example: in "hi from:ab cd" with the cursor at 9, start walks back to 3 and end
            // moves forward to 10. The word is then "from:a" and the token is (3, 10, "from:",
            // "a"); the partial value keeps its case.
            while (start > 0 && !text[start - 1].isWhitespace()) start--
            var end = cursor
            while (end < text.length && !text[end].isWhitespace()) end++
            val word = text.substring(start, cursor)
            val colon = word.indexOf(':')
            // No colon, or a colon as the first character, means there is no prefix and so no
            // picker.
            if (colon <= 0) return null
            val token = SearchToken(start, end, word.substring(0, colon + 1).lowercase(), word.substring(colon + 1))
            return when (token.prefix) {
                QuerySerializer.FROM -> People(token)
                QuerySerializer.IN -> Group(token)
                QuerySerializer.KIND -> Kind(token)
                QuerySerializer.SINCE, QuerySerializer.UNTIL -> Calendar(token)
                else -> null
            }
        }
    }
}
