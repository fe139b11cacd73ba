package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Video overlay ──
private val topGradientBox: @Composable () -> Unit = {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(80.dp)
                .background(TopGradient),
    )
}
/**
 * Spans the full width at 120 dp, which is 40 dp taller than the top gradient box.
 */
private val bottomGradientBox: @Composable () -> Unit = {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(120.dp)
                .background(BottomGradient),
    )
}
