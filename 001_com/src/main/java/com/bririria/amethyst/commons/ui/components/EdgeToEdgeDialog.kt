package com.bririria.amethyst.commons.ui.components

import androidx.compose.ui.window.DialogProperties

/**
 * Properties of a dialog drawn edge to edge: it takes the whole window rather than the platform's
 * default dialog width, and lays itself out under the window's insets instead of inside them.
 */
fun edgeToEdgeDialogProperties(): DialogProperties =
    DialogProperties(
        usePlatformDefaultWidth = false,
        usePlatformInsets = false,
    )
