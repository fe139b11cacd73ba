/*
 * Holds one stored composable lambda that draws the auto-mirrored send symbol at 20 dp, tinted
 * with the theme's onSurface color.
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
 * The contentDescription is null, so accessibility services get no label from this icon itself.
 */
internal val lambdaNeg328463456: @Composable () -> Unit =
    {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.send,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
