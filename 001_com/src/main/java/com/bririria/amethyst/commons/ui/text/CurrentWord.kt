package com.bririria.amethyst.commons.ui.text

import androidx.compose.foundation.text.input.TextFieldState

/** The word that ends at the cursor: the text since the last space or line break before it. */
fun TextFieldState.currentWord(): String {
    val end = selection.start.coerceIn(0, text.length)
    val before = text.subSequence(0, end).toString()
    return before.substring(before.lastIndexOfAny(charArrayOf(' ', '\n')) + 1)
}
