/*
 * Checks words and suggests spellings with a Lucene Hunspell dictionary read from app resources.
 * Instances come only from loadBundled, which opens the .aff and .dic streams, builds a
 * Dictionary, and wraps it in Hunspell.
 */
package com.bririria.amethyst.desktop.spellcheck

import com.bririria.amethyst.commons.service.spellcheck.SpellChecker
import java.io.FileNotFoundException
import org.apache.lucene.analysis.hunspell.Dictionary
import org.apache.lucene.analysis.hunspell.Hunspell
import org.apache.lucene.analysis.hunspell.SortingStrategy
import org.apache.lucene.analysis.hunspell.TimeoutPolicy

/**
 * A spell checker backed by Hunspell via Lucene's pure-Java implementation.
 */
class HunspellSpellChecker private constructor(
    private val hunspell: Hunspell,
    locale: String,
) : SpellChecker {

    override val name: String = "Hunspell ($locale)"

    /**
     * False when any letter lies at or above U+0250 and outside U+1E00..U+1EFF, such as a Cyrillic
     * letter.
     */
    override fun handles(word: String): Boolean = isLatinScript(word)

    override fun isCorrect(word: String): Boolean = hunspell.spell(word)

    override fun suggest(word: String): List<String> = hunspell.suggest(word)

    companion object {
        /** The dictionary bundled with the app. */
        const val BUNDLED_LOCALE = "en_US"

        /**
         * Loads a dictionary that ships inside the app, from `/spellcheck/<locale>.aff` and
         * `/spellcheck/<locale>.dic`.
         */
        fun loadBundled(locale: String = BUNDLED_LOCALE): HunspellSpellChecker {
            // A missing resource is null here and becomes FileNotFoundException naming it, such as
            // en_US.aff by default.
            val affix =
                HunspellSpellChecker::class.java.getResourceAsStream("/spellcheck/$locale.aff")
                    ?: throw FileNotFoundException("$locale.aff")
            val words =
                HunspellSpellChecker::class.java.getResourceAsStream("/spellcheck/$locale.dic")
                    ?: throw FileNotFoundException("$locale.dic")

            val dictionary =
                affix.use { aff ->
                    words.use { dic ->
                        Dictionary(aff, listOf(dic), false, SortingStrategy.inMemory())
                    }
                }

            // RETURN_PARTIAL_RESULT lets a timed-out search return what it found so far; the empty
            // cancellation check never cancels.
            return HunspellSpellChecker(Hunspell(dictionary, TimeoutPolicy.RETURN_PARTIAL_RESULT) {}, locale)
        }
    }
}
