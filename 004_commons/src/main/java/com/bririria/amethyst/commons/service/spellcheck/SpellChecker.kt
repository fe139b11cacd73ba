/*
 * Sets out what an engine gives SpellCheckService: a name, a filter for the words it can judge,
 * single and batch checks, and suggestions.
 */
package com.bririria.amethyst.commons.service.spellcheck

/**
 * One spell-checking engine (a bundled dictionary or the system's checker). [SpellCheckService]
 * calls it from a single thread only.
 */
interface SpellChecker {
    /** Shown in the log, e.g. "Hunspell (en_US)". */
    val name: String

    /** Whether this engine can judge [word]; a word it does not handle is never marked. */
    fun handles(word: String): Boolean = true

    /**
     * Whether word is spelled right; the default areCorrect calls it once per word.
     */
    fun isCorrect(word: String): Boolean

    /** One answer per word of [words], in order. Engines that can check a batch at once override it. */
    fun areCorrect(words: List<String>): BooleanArray = BooleanArray(words.size) { isCorrect(words[it]) }

    /** Replacements for [word], best first. */
    fun suggest(word: String): List<String>
}
