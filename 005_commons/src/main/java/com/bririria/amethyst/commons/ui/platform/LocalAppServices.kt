package com.bririria.amethyst.commons.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import com.bririria.amethyst.commons.service.AppServices

/** The [AppServices] of the running app; the window's root provides it. */
val LocalAppServices = staticCompositionLocalOf<AppServices> { error("LocalAppServices is not provided") }
