package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import com.bririria.marmot.foundation.appEvents.MarmotPolls

/**
 * The poll draft: question, options, settings, and the field currently being typed into ([active]).
 * [questionFocus] is the question field's focus, [remove]/[keepTrailingRow] maintain the trailing blank row.
 */
internal class PollDraft {
    val question = TextFieldState()
    val questionFocus = FocusRequester()

    var multiple by mutableStateOf(false)
    var deadline by mutableStateOf<Long?>(null)

    /** The field currently being typed into, or null. */
    var active by mutableStateOf<TextFieldState?>(null)

    /**
     * Declared above options because that initializer reads this counter, so the first two rows
     * get ids 0 and 1.
     */
    private var nextId = 0

    /** The options; the trailing blank row is the "add an option" row. */
    val options = mutableStateListOf(DraftOption(nextId++), DraftOption(nextId++))

    fun remove(option: DraftOption) {
        options.remove(option)
        // Refill with blank rows so a removal never leaves fewer than two.
        while (options.size < 2) options.add(DraftOption(nextId++))
        keepTrailingRow()
    }

    fun keepTrailingRow() {
        // A blank row is appended only once the last row has text, and never beyond 10 rows.
        if (!options.last().isEmpty() && options.size < 10) options.add(DraftOption(nextId++))
    }

    /** Can this option be removed (keeps the 2-option minimum, never the always-present blank add row)? */
    fun canRemove(option: DraftOption): Boolean = options.size > 2 && (option !== options.last() || !option.isEmpty())

    /** The empty trailing add row. */
    fun isTrailing(option: DraftOption): Boolean = option === options.last() && option.isEmpty() && options.size > 2
    val questionText: String get() = question.text.toString().trim()
    val labels: List<String> get() = options.map { it.label }.filter { it.isNotEmpty() }
    /**
     * Questions allow 1024 against 256 for options; an empty question is not flagged here, only
     * blocked by isReady.
     */
    val questionInvalid: Boolean get() = questionText.isNotEmpty() && !MarmotPolls.isValidDisplayText(questionText, 1024)

    /** An option whose text fails Marmot's display-text rules; blocks [isReady]. */
    fun isInvalid(option: DraftOption): Boolean = option.label.isNotEmpty() && !MarmotPolls.isValidDisplayText(option.label, 256)

    /** An option whose label exactly (case-insensitively) repeats another's; blocks [isReady]. */
    fun isDuplicate(option: DraftOption): Boolean = option.label.isNotEmpty() && options.count { it.label.equals(option.label, ignoreCase = true) } > 1

    /**
     * Only non-empty labels count, so the blank trailing row never counts toward the 2..10 range.
     */
    val isReady: Boolean get() = questionText.isNotEmpty() && !questionInvalid && labels.size in 2..10 && options.none { isInvalid(it) || isDuplicate(it) }
}
