/*
 * Keeps one spell-checking engine and the user's own word list, and answers a text field's
 * questions about its text. A field watches activeEngine and revision, calls findMisspellings on
 * its text and suggestions for a marked word, and checks again when revision moves; setEngine and
 * addToDictionary are what move it. The user's words are loaded once, on the dispatcher, the first
 * time a check or an addition needs them, then kept in userWords. checkableWords splits the text
 * on whitespace, drops chunks that look like links, mentions, hashtags, addresses or emoji codes,
 * and returns the letter runs of each chunk with their offsets in the whole text.
 */
package com.bririria.amethyst.commons.service.spellcheck

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Spell checking shared by every text field: the platform sets the active engine ([setEngine]),
 * fields ask for the misspellings of their text and for suggestions, and the user's own words
 * ([addToDictionary]) are never marked.
 *
 * Every call into the engine and the [userDictionary] runs on [dispatcher], a single thread, as the
 * engines are not thread-safe. [onActivate] starts the platform's engine; fields call [activate]
 * when they first show.
 */
class SpellCheckService(
    private val dispatcher: CoroutineDispatcher,
    private val userDictionary: UserDictionary,
    private val onActivate: () -> Unit,
) {
    /**
     * Null until setEngine is first called; it is read off the dispatcher, so a check uses
     * whichever engine was active when it began.
     */
    private val engine = MutableStateFlow<SpellChecker?>(null)

    /** The engine checks run on; null while spell checking is off or still starting. */
    val activeEngine: StateFlow<SpellChecker?> = engine.asStateFlow()

    /**
     * Only its changes matter, not its value; it starts at 0 and each setEngine or addToDictionary
     * adds one.
     */
    private val changes = MutableStateFlow(0)

    /** Goes up whenever an earlier check may no longer hold: another engine, or a word added. */
    val revision: StateFlow<Int> = changes.asStateFlow()

    // The user's words, loaded on first use; read and written on the dispatcher only.
    private var userWords: Set<String>? = null

    fun activate() = onActivate()

    /**
     * Counts as a change even when checker is the engine already set or is null, so every field
     * checks again, or clears its marks, on each call.
     */
    fun setEngine(checker: SpellChecker?) {
        engine.value = checker
        changes.update { it + 1 }
    }

    /** The words of [text] the active engine rejects, in order; none while no engine is active. */
    suspend fun findMisspellings(text: String): List<Misspelling> {
        // Taken once: if setEngine swaps engines while this check runs, the call still finishes
        // with the old engine, and the revision bump tells the fields to check again.
        val checker = engine.value ?: return emptyList()
        return withContext(dispatcher) {
            val known = userWords()
            // Words in the user's dictionary and words the engine does not handle are dropped
            // before the engine is asked, so they are never marked. The match is exact, so adding
            // "Foo" still leaves "foo" marked.
            val candidates = checkableWords(text).filter { it.word !in known && checker.handles(it.word) }
            // Skips the engine when nothing is left to check, e.g. an empty field or one made only
            // of links.
            if (candidates.isEmpty()) return@withContext emptyList()
            val correct = checker.areCorrect(candidates.map { it.word })
            // areCorrect answers in the order of candidates, so index i of correct belongs to
            // candidates[i]: candidates [teh, cat] with answers [false, true] leave only teh.
            candidates.filterIndexed { index, _ -> !correct[index] }
        }
    }

    /** The active engine's replacements for [word]. */
    suspend fun suggestions(word: String): List<String> {
        val checker = engine.value ?: return emptyList()
        return withContext(dispatcher) { checker.suggest(word) }
    }

    /** Keeps [word] in the user's dictionary; fields check again through [revision]. */
    suspend fun addToDictionary(word: String) {
        withContext(dispatcher) {
            // userWords() loads the stored words first when none are loaded yet, so the save
            // writes them plus the new word rather than the new word alone. A word that is already
            // there still causes a save and a revision bump.
            val words = userWords() + word
            userWords = words
            try {
                userDictionary.save(words)
            } catch (e: IOException) {
                // The word still counts for this run.
                Log.w(TAG, "Could not save the user dictionary", e)
            }
        }
        // Bumped only after the dispatcher block ends, so a field that checks again on this change
        // already sees the new word.
        changes.update { it + 1 }
    }

    /**
     * Must run on the dispatcher, as both callers do, since the field has no lock. A failed read
     * is cached as the empty set, so the store is tried only once per service.
     */
    private fun userWords(): Set<String> =
        userWords ?: try {
            userDictionary.load()
        } catch (e: IOException) {
            Log.w(TAG, "Could not read the user dictionary", e)
            emptySet()
        }.also { userWords = it }

    private companion object {
        const val TAG = "SpellCheckService"
    }
}

// Links, mentions, hashtags, e-mail addresses and :emoji: codes are not prose.
private val NOT_PROSE = Regex("://|^nostr:|^[#@]|@|^www\\.|^:\\S+:$", RegexOption.IGNORE_CASE)

// A run of letters, with apostrophes inside it ("don't"), not touching a digit or underscore.
private val WORD = Regex("(?<![\\p{L}\\p{M}\\p{N}_])[\\p{L}\\p{M}]+(?:['’][\\p{L}\\p{M}]+)*(?![\\p{L}\\p{M}\\p{N}_])")

/** The words of [text] to check, each with where it stands, leaving out what is not prose. */
internal fun checkableWords(text: String): List<Misspelling> =
    Regex("\\S+").findAll(text).filterNot { NOT_PROSE.containsMatchIn(it.value) }.flatMap { chunk ->
        WORD.findAll(chunk.value).map { word ->
            Misspelling(word.value, chunk.range.first + word.range.first, chunk.range.first + word.range.last + 1)
        }
    }.toList()
