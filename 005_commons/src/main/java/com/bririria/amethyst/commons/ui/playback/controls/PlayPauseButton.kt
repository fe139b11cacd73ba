package com.bririria.amethyst.commons.ui.playback.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.bririria.amethyst.commons.ui.theme.bitcoinOrange

/**
 * Shows the inline variant on an orange background. The second preview differs only in isInline =
 * false, so the two can be compared side by side.
 */
@Preview
@Composable
private fun PlayPauseButtonPreview1() {
    val isPlaying = remember { mutableStateOf(true) }
    // Remembered so the same no-op lambda is passed on every recomposition.
    val onClick = remember { { } }
    Box(
        modifier = Modifier.background(bitcoinOrange),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedPlayPauseButton(isPlaying, Modifier, isInline = true, onClick = onClick)
    }
}

/**
 * Non-inline counterpart of the preview above.
 */
@Preview
@Composable
private fun PlayPauseButtonPreview2() {
    val isPlaying = remember { mutableStateOf(true) }
    val onClick = remember { { } }
    Box(
        modifier = Modifier.background(bitcoinOrange),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedPlayPauseButton(isPlaying, Modifier, isInline = false, onClick = onClick)
    }
}
