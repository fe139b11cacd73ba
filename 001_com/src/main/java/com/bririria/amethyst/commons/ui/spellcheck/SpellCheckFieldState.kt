package com.bririria.amethyst.commons.ui.spellcheck

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Density
import com.bririria.amethyst.commons.service.spellcheck.Misspelling
import com.bririria.amethyst.commons.service.spellcheck.SpellCheckService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Drives spell checking for one field: checks the text as it is typed, remembers what
 * the squiggles mark, and keeps them tracking the text through edits until the next
 * check catches up.
 */
@OptIn(ExperimentalFoundationApi::class)
class SpellCheckFieldState(
    val service: SpellCheckService,
    private val field: TextFieldState,
    private val scope: CoroutineScope,
) {
    /** The latest check, for the text it was run over. */
    internal var checked by mutableStateOf(CheckedText.Empty)

    /** The field's text layout, captured through [onTextLayout]. Function-backed, not state. */
    internal var layout: (() -> TextLayoutResult?)? = null

    /** Maps offsets between the field's text and the drawn text. */
    internal var mapping: VisualOffsetMapping? = null

    /** The word whose menu is open. */
    var menuTarget by mutableStateOf<Misspelling?>(null)
        private set

    /** Its suggestions. Null while they are still being asked for. */
    var menuSuggestions by mutableStateOf<List<String>?>(null)
        private set

    // the identity and value of the text that was last seen, so an edit after the check
    // completed can be recognized and its effect on the findings computed once
    private var seenText: CharSequence? = null
    private var seenString: String = ""

    // a memo for the followed text, keyed by the check it followed from, so the layout
    // and the word-under-the-cursor lookup do not each compute it
    private var followedFrom: CheckedText? = null
    private var followed: CheckedText = CheckedText.Empty

    // where the cursor was left by the last text change, or -1. The squiggle under it
    // stays hidden so it does not flicker on every keystroke
    private var typingAt = -1

    /** Remembers the layout getter the field hands over on each layout. */
    internal val onTextLayout: Density.(getResult: () -> TextLayoutResult?) -> Unit = { getResult ->
        layout = getResult
    }

    /** Checks the field every time its text changes. */
    internal suspend fun checkContinuously() {
        // a change to the text or to the service's revision triggers a new check
        combine(
            snapshotFlow { field.text.toString() },
            service.revision,
        ) { text, revision -> text to revision }
            .collectLatest { (text, _) ->
                // wait while keystrokes come so close together that none is the last,
                // then let the most recent one be it
                delay(TYPING_PAUSE_MS)
                // The findings are stored with the exact text they were found in, so that later
                // edits can be applied to them by followEdit instead of being guessed.
                checked = CheckedText(text, service.findMisspellings(text))
            }
    }

    /**
     * The findings for the text as it stands now: the previous check's findings carried
     * across whatever has changed since it was run.
     */
    private fun current(): CheckedText {
        val text = field.text
        // Each change gives the field a new text object, so an identity check is enough to skip
        // the string copy and comparison on repeated calls with no change in between.
        if (text !== seenText) {
            val value = text.toString()
            // The first text seen sets the baseline only, and a change that leaves the characters
            // the same, such as a cursor move, is not counted as typing.
            if (seenText != null && value != seenString) {
                // where the cursor moved with the text
                typingAt = EditRegion.between(seenString, value).newEnd
            }
            seenText = text
            seenString = value
        }

        val checkedText = checked
        // Carried across again when a new check has landed or the text has moved past what was
        // last carried, otherwise the memo is returned as it stands.
        if (checkedText !== followedFrom || followed.text != seenString) {
            followed = checkedText.followEdit(seenString)
            followedFrom = checkedText
        }
        return followed
    }

    /** The visible squiggles, as drawn. */
    internal fun drawnMisspellings(layout: TextLayoutResult): List<DrawnMisspelling> {
        val current = current()
        if (current.misspellings.isEmpty()) return emptyList()
        val shown = layout.layoutInput.text.text
        // built once and shared by every finding
        val replacements = replacements(current.text)

        return current.misspellings.mapNotNull { finding ->
            val start = toVisual(replacements, finding.start) ?: return@mapNotNull null
            // The end keeps the word's length in the field's text. The match below then confirms
            // the drawn text has the same characters there.
            val end = start + (finding.end - finding.start)
            // a squiggle is drawn only where it is known to match the drawn text
            if (end <= shown.length && shown.regionMatches(start, finding.word, 0, finding.word.length)) {
                DrawnMisspelling(finding, TextRange(start, end))
            } else {
                null
            }
        }
    }

    /**
     * The word the cursor is just past, while it is being typed, so it is not marked
     * until it is left. Null for anywhere else, where the word is a misspelling like
     * any other.
     */
    internal fun wordBeingTyped(): Misspelling? {
        val current = current()
        val cursor = field.selection.let { if (it.collapsed) it.start else -1 }
        // a cursor moved away from where the last edit left it ends the typing
        if (cursor != typingAt) typingAt = -1
        if (typingAt < 0) return null
        // The range includes the end, so a cursor right after the last letter still counts as
        // being in the word.
        return current.misspellings.firstOrNull { typingAt in it.start..it.end }
    }

    /** Opens the menu for the word at a right-click or long-press. */
    internal fun onSecondaryPress(positionInText: Offset) {
        val target = layout
            ?.invoke()
            ?.let { result ->
                val offset = result.getOffsetForPosition(positionInText)
                // The range includes the end, so a press just past a squiggle's last character
                // still picks that word.
                drawnMisspellings(result).firstOrNull { offset in it.drawn.start..it.drawn.end }?.misspelling
            }

        menuTarget = target
        // Cleared so the previous word's suggestions never show under a new target.
        menuSuggestions = null

        val word = target ?: return
        scope.launch {
            val suggestions = service.suggestions(word.word)
            // applied only while the menu is still open on the same word
            if (menuTarget == word) menuSuggestions = suggestions
        }
    }

    internal fun forgetMenuTarget() {
        menuTarget = null
        menuSuggestions = null
    }

    /** Replaces the word with [replacement]. */
    fun replace(
        misspelling: Misspelling,
        replacement: String,
    ) {
        // only if the word is still where it was found; the user may have typed over it
        // while the menu was open
        val text = field.text
        if (misspelling.end > text.length || !text.regionMatches(misspelling.start, misspelling.word, 0, misspelling.word.length)) return

        field.edit {
            replace(misspelling.start, misspelling.end, replacement)
            // the cursor goes right after the replacement
            selection = TextRange(misspelling.start + replacement.length)
        }
        menuTarget = null
    }

    fun addToDictionary(misspelling: Misspelling) {
        // The menu closes at once, before the dictionary update finishes, and the next revision
        // change triggers a fresh check.
        menuTarget = null
        scope.launch {
            service.addToDictionary(misspelling.word)
        }
    }

    /**
     * With no mapping, the text is taken to be drawn as it is, with no replacements.
     */
    private fun replacements(text: String): List<TextReplacement> = mapping?.replacements(text) ?: emptyList()

    companion object {
        // Collected changes closer together than this cancel the pending check, so only a 250 ms
        // pause runs one.
        private const val TYPING_PAUSE_MS = 250L
    }
}
