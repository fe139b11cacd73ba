/*
 * Draws a round, translucent black button whose icon and spoken label follow isFullScreen. The
 * button changes no state itself; the caller's onClick does the switching.
 */
package com.bririria.amethyst.commons.ui.playback.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Switches a video to fullscreen, or back when [isFullScreen]. */
@Composable
fun FullScreenButton(
    isFullScreen: State<Boolean>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A 40% black circle behind the icon keeps the white glyph visible over a bright video.
    IconButton(onClick = onClick, modifier = modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
        // Reading isFullScreen.value here makes the icon and label recompose when the state flips.
        Icon(
            if (isFullScreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
            contentDescription = if (isFullScreen.value) "Exit fullscreen" else "Fullscreen",
            tint = Color.White,
        )
    }
}
