package com.bririria.amethyst.commons.ui.spellcheck

import com.bririria.amethyst.commons.service.spellcheck.Misspelling

/** The misspellings found in [text], with the exact text they were found in. */
internal class CheckedText(
    val text: String,
    val misspellings: List<Misspelling>,
) {
    /**
     * These findings carried over to [newText]: a finding before the edit stays, one after it
     * moves with the text, and one the edit touched is dropped until the next check. A finding
     * is kept only where [newText] still holds its word, standing on its own.
     */
    fun followEdit(newText: String): CheckedText {
        if (newText == text) return this
        val edit = EditRegion.between(text, newText)
        val shift = edit.newEnd - edit.oldEnd
        val kept =
            misspellings.mapNotNull { finding ->
                when {
                    finding.end <= edit.start -> finding
                    finding.start >= edit.oldEnd -> finding.copy(start = finding.start + shift, end = finding.end + shift)
                    else -> null
                }
            }.filter { it.standsIn(newText) }
        return CheckedText(newText, kept)
    }

    companion object {
        val Empty = CheckedText("", emptyList())
    }
}

private fun Misspelling.standsIn(text: String): Boolean =
    end <= text.length &&
        text.regionMatches(start, word, 0, word.length) &&
        text.getOrNull(start - 1)?.isLetterOrDigit() != true &&
        text.getOrNull(end)?.isLetterOrDigit() != true
