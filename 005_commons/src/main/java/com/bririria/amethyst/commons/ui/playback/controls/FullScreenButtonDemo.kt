/*
 * Renders a static preview of the full-screen toggle on an orange background, anchored to the
 * top-start corner.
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
fun FullScreenButtonDemo() {
    Box(Modifier.background(bitcoinOrange), contentAlignment = Alignment.TopStart) {
        // Starts as true and is remembered across recompositions, but the empty onClick below
        // never changes it, so the preview only ever shows the full-screen state.
        val state = remember { mutableStateOf(true) }

        FullScreenButton(
            isFullScreen = state,
            modifier = Modifier,
            onClick = { },
        )
    }
}
