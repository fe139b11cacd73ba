/*
 * Draws a mute toggle over a video. It fades in and out with the player controls, but it stays
 * visible whenever the sound is off, so muted playback is always marked. Only the icon and the
 * label follow isMuted; the caller's onClick does the actual muting.
 */
package com.bririria.amethyst.commons.ui.playback.controls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Mutes a video, or unmutes it when [isMuted]; shown while the controls are ([controllerVisible]), or always while muted. */
@Composable
fun MuteButton(
    isMuted: State<Boolean>,
    controllerVisible: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Hidden controls with the sound on fade the button out, while hidden controls with the sound
    // muted keep it showing. The caller's modifier goes on AnimatedVisibility, so placement
    // applies during the fades too.
    AnimatedVisibility(visible = controllerVisible || isMuted.value, enter = fadeIn(), exit = fadeOut(), modifier = modifier) {
        // Uses the same translucent black circle as the fullscreen button, so the two controls
        // match.
        IconButton(onClick = onClick, modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
            // The icon shows the current state (VolumeOff when muted), while the label names the
            // action a tap takes ("Unmute").
            Icon(
                if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = if (isMuted.value) "Unmute" else "Mute",
                tint = Color.White,
            )
        }
    }
}
