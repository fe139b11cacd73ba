package com.bririria.amethyst.commons.service.spellcheck

/** A word the active engine does not know: [word], found at [start] until [end] (exclusive) in the checked text. */
data class Misspelling(
    val word: String,
    val start: Int,
    val end: Int,
)
