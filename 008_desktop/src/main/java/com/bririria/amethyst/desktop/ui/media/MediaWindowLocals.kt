package com.bririria.amethyst.desktop.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Window

/** The AWT window the content shows in; null outside a window (previews, tests). */
val LocalAwtWindow = compositionLocalOf<Window?> { null }

/** True while media covers the whole window (the fullscreen overlay), so the shell can hide its bars. */
val LocalIsImmersiveFullscreen = staticCompositionLocalOf<MutableState<Boolean>> { mutableStateOf(false) }
