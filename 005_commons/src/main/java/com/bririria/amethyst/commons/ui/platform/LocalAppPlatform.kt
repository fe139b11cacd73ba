package com.bririria.amethyst.commons.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import com.bririria.amethyst.commons.service.spellcheck.SpellCheckService

/** What the platform the app runs on offers the shared UI. */
class AppPlatform(
    /** Spell checking for the text fields; null where the platform has none. */
    val spellCheck: SpellCheckService? = null,
)

/** The running platform; the window's root provides it. Without one, the fields go unchecked. */
val LocalAppPlatform = staticCompositionLocalOf { AppPlatform() }
