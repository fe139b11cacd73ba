/*
 * Converts between query text and SearchQuery in both directions. parse splits the input into
 * words, tries each word as a hashtag or a prefixed token, and appends every word it cannot read
 * to the free text. serialize writes the structured parts back as tokens in a fixed order,
 * followed by the text, so its output can be parsed again. Prefixes match regardless of case, and
 * each list keeps one copy of a repeated value.
 */
package com.bririria.amethyst.commons.search

import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/**
 * Reads and writes the text form of a [SearchQuery]:
 * `from:<npub or hex key>`, `in:<relay group id>`, `kind:<alias or number>`, `#hashtag`, `since:YYYY-MM-DD`,
 * `until:YYYY-MM-DD` (days in UTC, both inclusive); every other word, and any "quoted phrase",
 * is search text. A token whose value cannot be read stays in the text.
 */
object QuerySerializer {
    const val FROM = "from:"
    const val IN = "in:"
    const val KIND = "kind:"
    const val SINCE = "since:"
    const val UNTIL = "until:"

    private const val DAY = 24L * 3600

    fun parse(input: String): SearchQuery {
        val text = mutableListOf<String>()
        val authors = mutableListOf<String>()
        val kinds = mutableListOf<Int>()
        val hashtags = mutableListOf<String>()
        val groups = mutableListOf<String>()
        var since: Long? = null
        var until: Long? = null

        for (word in words(input)) {
            val colon = word.indexOf(':')
            // The prefix keeps its colon, so "FROM:x" gives "from:" and the value "x". A word that
            // starts with a colon has no prefix.
            val prefix = if (colon > 0) word.substring(0, colon + 1).lowercase() else ""
            val value = if (colon > 0) word.substring(colon + 1) else ""
            val taken =
                when {
                    // Hashtags are checked first and lower-cased; a lone "#" is not a hashtag and
                    // stays in the text.
                    word.length > 1 && word[0] == '#' -> hashtags.addDistinct(word.substring(1).lowercase())
                    // A from: value that is no valid key stays in the text, as do unreadable
                    // kind:, since: and until: values and an empty in: value.
                    prefix == FROM -> pubKeyOf(value)?.let { authors.addDistinct(it) } ?: false
                    prefix == IN -> value.isNotEmpty() && groups.addDistinct(value)
                    prefix == KIND -> KindRegistry.kindOf(value)?.let { kinds.addDistinct(it) } ?: false
                    // let returns Unit when the day parses and null when it does not, which is
                    // what the != null test reads. A later since: replaces an earlier one.
                    prefix == SINCE -> dayStart(value)?.let { since = it } != null
                    // until becomes the last second of its day, so a day that starts at second 0
                    // gives 86399.
                    prefix == UNTIL -> dayStart(value)?.let { until = it + DAY - 1 } != null
                    else -> false
                }
            if (!taken) text += word
        }
        return SearchQuery(text.joinToString(" "), authors, kinds, hashtags, since, until, groups)
    }

    fun serialize(query: SearchQuery): String =
        buildList {
            query.authors.forEach { add(FROM + NPub.create(it)) }
            query.groups.forEach { add(IN + it) }
            query.kinds.forEach { add(KIND + KindRegistry.aliasOf(it)) }
            query.hashtags.forEach { add("#$it") }
            query.since?.let { add(SINCE + dayOf(it)) }
            query.until?.let { add(UNTIL + dayOf(it)) }
            query.text.trim().takeIf { it.isNotEmpty() }?.let { add(it) }
        }.joinToString(" ")

    /** Splits on blanks; a double-quoted phrase stays one word, quotes included. */
    private fun words(input: String): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        for (c in input) {
            when {
                c == '"' -> {
                    // A quote switches blank-splitting off or on and is kept in the word, so an
                    // unclosed quote keeps the rest of the input as one word.
                    quoted = !quoted
                    current.append(c)
                }
                c.isWhitespace() && !quoted -> {
                    if (current.isNotEmpty()) out += current.toString()
                    current.clear()
                }
                else -> current.append(c)
            }
        }
        if (current.isNotEmpty()) out += current.toString()
        return out
    }

    private fun <T> MutableList<T>.addDistinct(value: T): Boolean {
        if (value !in this) add(value)
        // Returns true even when the value was already present, so a repeated token is dropped
        // instead of being left in the text.
        return true
    }

    private fun pubKeyOf(value: String): String? {
        val lower = value.lowercase()
        // A value that isValid accepts after lower-casing is used as it is. Anything else must
        // read as an npub or an nprofile to give the hex key.
        if (isValid(lower)) return lower
        return when (val entity = Nip19Parser.uriToRoute(value)?.entity) {
            is NPub -> entity.hex
            is NProfile -> entity.hex
            else -> null
        }
    }

    private fun dayStart(value: String): Long? =
        try {
            LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        } catch (e: DateTimeParseException) {
            null
        }

    /**
     * floorDiv maps every second of a day to that day, so 86399 gives epoch day 0. It also rounds
     * down for times before the epoch, so -1 gives day -1.
     */
    private fun dayOf(seconds: Long): String = LocalDate.ofEpochDay(Math.floorDiv(seconds, DAY)).toString()
}
