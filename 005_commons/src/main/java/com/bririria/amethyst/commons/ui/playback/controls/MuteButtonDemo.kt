/*
 * Renders a static preview of the mute toggle on an orange background, anchored top-start, with
 * controllerVisible fixed to true.
 */
package com.bririria.amethyst.commons.ui.playback.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.bririria.amethyst.commons.ui.theme.bitcoinOrange

@Preview
@Composable
fun MuteButtonDemo() {
    Box(Modifier.background(bitcoinOrange), contentAlignment = Alignment.TopStart) {
        // Starts muted and is remembered across recompositions, but the empty onClick never flips
        // it, so only the muted look with a visible controller appears.
        val state = remember { mutableStateOf(true) }

        MuteButton(
            isMuted = state,
            controllerVisible = true,
            modifier = Modifier,
            onClick = { },
        )
    }
}
