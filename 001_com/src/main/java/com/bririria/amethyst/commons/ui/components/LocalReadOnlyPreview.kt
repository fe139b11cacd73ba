package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** True inside a read-only rendering of notes (a preview), where cards must not react to input. */
val LocalReadOnlyPreview = staticCompositionLocalOf { false }
