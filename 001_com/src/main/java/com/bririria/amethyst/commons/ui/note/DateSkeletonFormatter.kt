/*
 * Builds a locale-ordered date pattern from a skeleton and formats epoch milliseconds with it.
 * tokens splits each string into runs of one pattern letter and the literal text between them.
 * patternFor walks the locale's FULL date pattern and keeps or resizes each field the skeleton
 * names, matched by family so that 'L' asks for 'M'. It removes every other field together with
 * one neighbouring literal, then joins the tokens back into a pattern. This is done once, in the
 * constructor.
 */
package com.bririria.amethyst.commons.ui.note

import java.time.Instant
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Formats dates from a skeleton: the date fields wanted and their widths, such as "yMMMEd" (year,
 * abbreviated month, short weekday, day), in the order and with the punctuation of [locale]
 * ("Fri, Jan 5, 2024", "Fr., 5. Jan. 2024").
 *
 * The pattern is taken from the locale's full date pattern, which holds every date field: the
 * fields the skeleton names get the skeleton's widths (save a month the locale writes as a number),
 * and the others are dropped with the text that follows them (a separator, or a unit such as "年");
 * a dropped last field takes the separator before it instead.
 */
class DateSkeletonFormatter(
    skeleton: String,
    locale: Locale = Locale.getDefault(),
) {
    /**
     * Built once per instance from the skeleton and locale; format then only converts the instant
     * to a date in the system's default zone.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(patternFor(skeleton, locale), locale)

    /** [epochMillis] as a local date. */
    fun format(epochMillis: Long): String = formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

    private sealed interface Token

    /** A run of one pattern letter, such as "MMMM". */
    private data class Field(
        val letter: Char,
        val width: Int,
    ) : Token

    /** Literal text, kept as written in the pattern (quotes included). */
    private data class Literal(
        val raw: String,
    ) : Token

    private companion object {
        /** Which field a pattern letter writes: letters of one family stand for the same field. */
        fun family(letter: Char): Char =
            when (letter) {
                'y', 'u', 'Y' -> 'y'
                'M', 'L' -> 'M'
                'E', 'c', 'e' -> 'E'
                else -> letter
            }

        /** Pattern letters are the ASCII ones; every other character is text. */
        fun isPatternLetter(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

        fun tokens(pattern: String): MutableList<Token> {
            val out = mutableListOf<Token>()
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                if (isPatternLetter(c)) {
                    var end = i
                    // A field is the longest run of one repeated letter, so "MMMd" gives M of
                    // width 3 and d of width 1.
                    while (end < pattern.length && pattern[end] == c) end++
                    out += Field(c, end - i)
                    i = end
                } else {
                    val start = i
                    while (i < pattern.length && !isPatternLetter(pattern[i])) {
                        // An apostrophe opens a quoted run that the inner loop skips to its
                        // closing apostrophe, which the i++ below then steps over, so letters
                        // inside stay text. A doubled apostrophe is an empty quoted run and is
                        // kept as text in the same way.
                        if (pattern[i] == '\'') {
                            // A quoted run, where letters are text; '' inside it is one quote.
                            i++
                            while (i < pattern.length && pattern[i] != '\'') i++
                        }
                        i++
                    }
                    // An unclosed quote runs to the end of the pattern and leaves i one past its
                    // length, which minOf clamps.
                    val raw = pattern.substring(start, minOf(i, pattern.length))
                    // Adjacent literals are merged, so each field has at most one on each side.
                    val last = out.lastOrNull()
                    if (last is Literal) out[out.lastIndex] = Literal(last.raw + raw) else out += Literal(raw)
                }
            }
            return out
        }

        fun patternFor(
            skeleton: String,
            locale: Locale,
        ): String {
            // Skeleton fields are keyed by family; if the skeleton repeats a family, associateBy
            // keeps its last run.
            val wanted = tokens(skeleton).filterIsInstance<Field>().associateBy { family(it.letter) }
            // Passing null as the time style asks for the date pattern alone, so no time fields
            // can reach the result.
            val full = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.FULL, null, IsoChronology.INSTANCE, locale)
            val out = tokens(full)
            var i = 0
            while (i < out.size) {
                val token = out[i]
                if (token !is Field) {
                    i++
                    continue
                }
                // Trace for a pattern such as "EEEE, MMMM d, y" and the skeleton "yMMMd": E is not
                // wanted and is followed by ", ", so both go. MMMM becomes MMM, and d and y keep
                // width 1, giving "MMM d, y".
                val want = wanted[family(token.letter)]
                if (want != null) {
                    // A month the locale writes as a number ("1月") stays a number.
                    val numericMonth = family(token.letter) == 'M' && token.width <= 2
                    // The width test looks at the locale's field, not the skeleton's. A locale "M"
                    // stays "M" under a skeleton "MMM", but a locale "MMMM" takes the skeleton's
                    // width, even 1 or 2.
                    out[i] = Field(token.letter, if (numericMonth) token.width else want.width)
                    i++
                } else if (i + 1 < out.size && out[i + 1] is Literal) {
                    out.removeAt(i + 1)
                    out.removeAt(i)
                } else {
                    // This branch handles a dropped field at the end, or one directly before
                    // another field. With "EEEE, MMMM d, y" and the skeleton "MMMEd", y is last,
                    // so it goes with the ", " before it, giving "E, MMM d".
                    out.removeAt(i)
                    val before = out.getOrNull(i - 1)
                    // A unit written right after the field before it, such as "日", stays with that
                    // field; a separator such as ", " or " de " goes.
                    if (before is Literal && before.raw.firstOrNull { it != '\'' }?.isLetter() != true) {
                        out.removeAt(i - 1)
                        i--
                    }
                }
            }
            return out.joinToString("") { token ->
                when (token) {
                    is Field -> token.letter.toString().repeat(token.width)
                    is Literal -> token.raw
                }
            }
        }
    }
}
