package com.bririria.amethyst.commons.unicodeEmoji.ui

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.StringResource

/** Tone chips: a swatch colour + label + sample glyph. */
private class ToneOption(
    val swatch: Color,
    val label: StringResource,
    val sample: String,
)
