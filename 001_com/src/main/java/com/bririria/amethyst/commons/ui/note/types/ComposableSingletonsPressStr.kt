package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Composable

/**
 * Placeholder cover for a PressStr book, rendered via `CoverPlaceholderIcon`.
 */
val pressStrCoverPlaceholder: @Composable () -> Unit = {
    com.bririria.amethyst.commons.ui.note.types.CoverPlaceholderIcon()
}
