/*
 * Provides a send icon as a stored composable lambda, drawn at 20 dp and tinted with the theme's
 * onSurface color.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.detail

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/**
 * The content description is null, so accessibility services treat the icon as decorative.
 */
internal val sendIcon: @Composable () -> Unit =
    { Icon(MaterialSymbols.AutoMirrored.Send, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface) }
