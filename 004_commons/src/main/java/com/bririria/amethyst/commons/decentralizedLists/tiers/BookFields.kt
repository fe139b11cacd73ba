/*
 * Fixed string keys for a book's fields. Note that LANGUAGE's key is the short `lang`.
 */
package com.bririria.amethyst.commons.decentralizedLists.tiers

/**
 * Well-known book field keys, as [bookOf] reads them.
 */
object BookFields {
    const val TITLE = "title"
    const val AUTHOR = "author"
    const val ISBN = "isbn"
    const val ISBN10 = "isbn10"
    const val OPEN_LIBRARY_ID = "open-library-id"
    const val COVER = "cover"
    const val YEAR = "year"
    const val PAGES = "pages"
    const val LANGUAGE = "lang"
    const val SUBJECT = "subject"

    /**
     * Every key above, once each. A key added above stays out of this set unless it is listed here
     * too.
     */
    val ALL = setOf(TITLE, AUTHOR, ISBN, ISBN10, OPEN_LIBRARY_ID, COVER, YEAR, PAGES, LANGUAGE, SUBJECT)
}
