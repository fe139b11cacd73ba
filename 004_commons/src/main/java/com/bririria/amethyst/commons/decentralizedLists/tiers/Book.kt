/*
 * Turns a book item's tag arrays into a Book, normalising author names, ISBNs, language codes and
 * subjects along the way. bookOf takes the first trimmed, non-empty value of each tag and needs a
 * title. bookPresentation uses it to restyle a list entry and keeps the shown view when bookOf
 * yields null. booksByAuthor and similarBooks relate a Book to keyed others by lowercased author
 * or by shared subjects. The regexes and tables at the end hold the parsing rules.
 */
package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListImageShape
import com.bririria.amethyst.commons.decentralizedLists.DListItemView
import com.bririria.amethyst.commons.decentralizedLists.httpUrl
import com.bririria.amethyst.commons.util.languageDisplayName
import java.util.Locale

// Trimmed, non-empty values of every tag called [name].
private fun Array<Array<String>>.bookValues(name: String): List<String> =
    mapNotNull { if (it.size > 1 && it[0] == name) it[1].trim().takeIf { it.isNotEmpty() } else null }

fun bookOf(item: Array<Array<String>>): Book? {
    fun one(name: String): String? = item.bookValues(name).firstOrNull()

    // Without a title there is no Book, so callers keep their own view.
    val title = one("title") ?: return null
    return Book(
        title = title,
        author = one("author")?.let { authorName(it) }?.takeIf { it.isNotEmpty() },
        isbn = one("isbn")?.replace(NOT_ISBN, "")?.takeIf { it.isNotEmpty() },
        isbn10 = one("isbn10")?.replace(NOT_ISBN, "")?.takeIf { it.isNotEmpty() },
        openLibraryId = one("open-library-id"),
        cover = httpUrl(one("cover")),
        year = one("year"),
        pages = one("pages")?.toIntOrNull()?.takeIf { it > 0 },
        language = languageName(one("lang")),
        subjects = cleanSubjects(item.bookValues("subject")),
    )
}

/**
 * Splits co-authors on "&" or a spaced "and" and strips parenthesised notes, then rejoins with " &
 * ": "Smith, Ann (ed.) and Bo Lee" gives "Ann Smith & Bo Lee".
 */
fun authorName(raw: String): String =
    raw
        .split(AUTHOR_SEPARATOR)
        .map { part ->
            val bare = part.replace(PARENS, " ").trim()
            // Only the first comma splits, so "Smith, Ann" swaps to "Ann Smith" and a name without
            // a comma stays as written.
            val m = SURNAME_FIRST.find(bare)
            val n =
                if (m != null) "${m.groupValues[2].trim()} ${m.groupValues[1].trim()}" else bare
            n
                .replace(
                    SPACES,
                    " ",
                )
        }.filter { it.isNotBlank() }
        .joinToString(" & ")

fun cleanSubjects(subjects: List<String>): List<String> {
    val seen = HashSet<String>()
    return subjects.mapNotNull { s ->
        val t = s.trim()
        when {
            t.isEmpty() -> null
            // Drops prefixed tags such as "lcsh:Fiction" (letters then a colon).
            MACHINE_TAG.containsMatchIn(t) -> null
            // add returns false for a lowercase repeat, so the first spelling wins: ["History",
            // "history"] gives ["History"].
            seen.add(t.lowercase(Locale.ROOT)) -> t
            else -> null
        }
    }
}

/**
 * Drops subjects over 40 characters or containing ". " or " -- ", then keeps the n shortest, with
 * ties ordered alphabetically.
 */
fun topSubjects(
    subjects: List<String>,
    n: Int,
): List<String> =
    subjects
        .filter { it.length <= LONGEST_SUBJECT && !CATALOGUE.containsMatchIn(it) }
        .sortedWith(compareBy<String> { it.length }.thenBy { it })
        .take(n)

fun languageName(code: String?): String? {
    val tag = code?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
    // Three-letter codes go through ISO_639_1, unknown two-letter codes pass as they are, and
    // anything else gives null.
    val iso1 = ISO_639_1[tag] ?: if (tag.length == 2) tag else return null
    val name = languageDisplayName(iso1)
    // Null when the display name is blank or only repeats the code.
    return name.takeIf { it.isNotBlank() && !it.equals(iso1, ignoreCase = true) }
}

fun bookPresentation(
    item: Array<Array<String>>,
    shown: DListItemView,
): DListItemView {
    val book = bookOf(item) ?: return shown
    return shown.copy(
        title = book.title,
        summary = book.author ?: shown.summary,
        image = book.cover ?: shown.image,
        imageShape = if (book.cover != null) DListImageShape.PORTRAIT else shown.imageShape,
    )
}

fun <T> booksByAuthor(
    book: Book,
    others: List<Pair<T, Book>>,
): List<T> {
    // A book without an author matches nothing; both sides are trimmed and lowercased before
    // comparing.
    val author = book.author?.trim()?.lowercase(Locale.ROOT) ?: return emptyList()
    return others.filter { (_, other) -> other.author?.trim()?.lowercase(Locale.ROOT) == author }.map {
        it.first
    }
}

fun <T> similarBooks(
    book: Book,
    others: List<Pair<T, Book>>,
): List<T> {
    val mine = book.subjects.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
    if (mine.isEmpty()) return emptyList()
    return others
        .map { (key, other) ->
            key to other.subjects.count { it.lowercase(Locale.ROOT) in mine }
        }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .map { it.first }
}

private val NOT_ISBN = Regex("[^0-9Xx]")
private val PARENS = Regex("""\s*\([^)]*\)\s*""")
private val SURNAME_FIRST = Regex("""^([^,]+),\s*(.+)$""")
private val AUTHOR_SEPARATOR = Regex("""\s*&\s*|\s+and\s+""")
private val SPACES = Regex("\\s+")
private val MACHINE_TAG = Regex("""^[a-zA-Z]+:""")
private val CATALOGUE = Regex("""\.\s|\s--\s""")
private const val LONGEST_SUBJECT = 40
/**
 * Both three-letter spellings, such as "fre" and "fra", map to the same two-letter code.
 */
private val ISO_639_1 =
    mapOf(
        "eng" to "en",
        "spa" to "es",
        "fre" to "fr",
        "fra" to "fr",
        "ger" to "de",
        "deu" to "de",
        "por" to "pt",
        "ita" to "it",
        "dut" to "nl",
        "nld" to "nl",
        "rus" to "ru",
        "jpn" to "ja",
        "chi" to "zh",
        "zho" to "zh",
        "kor" to "ko",
        "ara" to "ar",
        "heb" to "he",
        "hin" to "hi",
        "pol" to "pl",
        "swe" to "sv",
        "nor" to "no",
        "dan" to "da",
        "fin" to "fi",
        "tur" to "tr",
        "gre" to "el",
        "ell" to "el",
        "lat" to "la",
        "cze" to "cs",
        "ces" to "cs",
        "hun" to "hu",
        "ukr" to "uk",
        "cat" to "ca",
        "ind" to "id",
        "vie" to "vi",
        "tha" to "th",
        "per" to "fa",
        "fas" to "fa",
        "rum" to "ro",
        "ron" to "ro",
        "bul" to "bg",
        "srp" to "sr",
        "hrv" to "hr",
    )

/** A book item, read from its own fields by [bookOf]. */
data class Book(
    val title: String,
    val author: String?,
    val isbn: String?,
    val isbn10: String?,
    val openLibraryId: String?,
    val cover: String?,
    val year: String?,
    val pages: Int?,
    val language: String?,
    val subjects: List<String>,
)
