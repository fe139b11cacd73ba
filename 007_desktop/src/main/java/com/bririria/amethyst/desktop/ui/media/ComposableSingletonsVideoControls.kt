/*
 * Provides two empty full-width boxes that only paint a background: TopGradient over 80dp and
 * BottomGradient over 120dp. Both are top-level values, created once and reusable as slot content
 * in any composable.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val topGradientBox: @Composable () -> Unit =
    @Composable {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(TopGradient),
        )
    }

internal val bottomGradientBox: @Composable () -> Unit =
    @Composable {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(BottomGradient),
        )
    }
