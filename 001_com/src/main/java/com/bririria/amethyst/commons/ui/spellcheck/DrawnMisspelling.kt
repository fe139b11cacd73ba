package com.bririria.amethyst.commons.ui.spellcheck

import androidx.compose.ui.text.TextRange
import com.bririria.amethyst.commons.service.spellcheck.Misspelling

/** A [misspelling] where it is drawn: [drawn] is its range in the text as shown. */
internal data class DrawnMisspelling(
    val misspelling: Misspelling,
    val drawn: TextRange,
)
