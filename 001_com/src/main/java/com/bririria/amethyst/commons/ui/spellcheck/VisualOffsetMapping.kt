package com.bririria.amethyst.commons.ui.spellcheck

/**
 * How a field draws its text: the stretches of the text it shows as something else (e.g. an
 * output transformation showing a key as a name). A field that draws its text as it is has none.
 */
fun interface VisualOffsetMapping {
    fun replacements(text: String): List<TextReplacement>
}

/** The text from [start] until [end] (exclusive) is drawn as [drawnLength] characters. */
data class TextReplacement(
    val start: Int,
    val end: Int,
    val drawnLength: Int,
)

/**
 * Where [offset] of the text is drawn, given its [replacements]; null when it falls inside a
 * replaced stretch, which is not drawn as typed.
 */
internal fun toVisual(
    replacements: List<TextReplacement>,
    offset: Int,
): Int? {
    var shift = 0
    for (replacement in replacements.sortedBy { it.start }) {
        when {
            offset <= replacement.start -> break
            offset < replacement.end -> return null
            else -> shift += replacement.drawnLength - (replacement.end - replacement.start)
        }
    }
    return offset + shift
}
