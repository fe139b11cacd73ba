package com.bririria.amethyst.commons.ui.insets

import androidx.compose.foundation.layout.imePadding
import androidx.compose.ui.Modifier

/**
 * Pads the content by the on-screen keyboard's height, less the insets an outer layout has already
 * consumed, so a keyboard over a bottom bar is not counted twice. Where no on-screen keyboard
 * shows, as on desktop, it adds nothing.
 */
fun Modifier.imePaddingSafe(): Modifier = imePadding()
