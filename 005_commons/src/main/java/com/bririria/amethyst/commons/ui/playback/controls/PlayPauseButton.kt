/*
 * Defines a circular play/pause icon button for video playback in two sizes, with two previews
 * that draw it on an orange background. The button reads a caller-owned State<Boolean> and fades
 * between the pause and play icons whenever that value changes. Clicks only call the caller's
 * callback, so the button never changes the state itself.
 */
package com.bririria.amethyst.commons.ui.playback.controls

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.bririria.amethyst.commons.ui.theme.bitcoinOrange

@Preview
@Composable
private fun PlayPauseButtonPreview1() {
    val isPlaying = remember { mutableStateOf(true) }
    // remember keeps one no-op lambda across recompositions, so clicking in the preview does
    // nothing and the icon stays on pause.
    val onClick = remember { { } }
    Box(
        modifier = Modifier.background(bitcoinOrange),
        contentAlignment = Alignment.TopStart,
    ) {
        // isInline = true draws the 40 dp control-bar size.
        AnimatedPlayPauseButton(isPlaying, Modifier, isInline = true, onClick = onClick)
    }
}

@Preview
@Composable
private fun PlayPauseButtonPreview2() {
    val isPlaying = remember { mutableStateOf(true) }
    val onClick = remember { { } }
    Box(
        modifier = Modifier.background(bitcoinOrange),
        contentAlignment = Alignment.TopStart,
    ) {
        // Same setup with isInline = false, showing the 72 dp size.
        AnimatedPlayPauseButton(isPlaying, Modifier, isInline = false, onClick = onClick)
    }
}

/**
 * Plays or pauses a video, its icon fading between the two; [isInline] draws it the size of a
 * control bar's buttons, else large, in the middle of the picture.
 */
@Composable
fun AnimatedPlayPauseButton(
    isPlaying: State<Boolean>,
    modifier: Modifier = Modifier,
    isInline: Boolean,
    onClick: () -> Unit,
) {
    // The icon is drawn at 60% of this, for example 24 dp inline and 43.2 dp large.
    val size = if (isInline) 40.dp else 72.dp
    // The caller's modifier comes first, and size is set before background, so the translucent
    // black circle fills exactly the button's square.
    IconButton(onClick = onClick, modifier = modifier.size(size).background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
        // Crossfade keys on the Boolean itself, so the fade runs only when isPlaying.value
        // actually changes.
        Crossfade(isPlaying.value) { playing ->
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause" else "Play",
                tint = Color.White,
                modifier = Modifier.size(size * 0.6f),
            )
        }
    }
}
