/*
 * Draws the controls over a video as one full-size stack: two shades at top and bottom, a spinner
 * or big play button in the middle, and a control row along the bottom. The composable holds no
 * state of its own. Each value comes from the caller and each action goes back through a callback,
 * so nothing changes on screen until the caller passes new values. formatMediaTime turns the
 * millisecond times into the labels.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
 * It is 120dp tall, taller than the 80dp top shade, to sit behind the control row at the bottom.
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

/** Shade behind the top of the video controls. */
val TopGradient = Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent))

/** Shade behind the control bar at the bottom. */
val BottomGradient = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))

/** How a video is shown: inline in its card, or covering the window. */
enum class ViewMode {
    DEFAULT,
    FULLSCREEN,
}

/**
 * The controls laid over a video: a big play button while paused or a spinner while loading, and at
 * the bottom play/pause, the seek bar, the time, mute and volume, and the fullscreen switch, which
 * asks [onViewModeClick] for the other [ViewMode]. Times are in milliseconds; [progress] is 0..1 of
 * [duration] (0 = unknown, which hides the seek bar).
 */
@Composable
fun VideoControls(
    isPlaying: Boolean,
    progress: Float,
    duration: Long,
    currentTime: Long,
    onPlayPauseClick: () -> Unit,
    onProgressChange: (Float) -> Unit,
    isLoading: Boolean,
    videoVolume: Float,
    isMuted: Boolean,
    onVolumeChange: (Float) -> Unit,
    onMuteToggle: () -> Unit,
    viewMode: ViewMode,
    onViewModeClick: (ViewMode) -> Unit,
) {
    // Children stack in order, so the shades lie under the center indicator and the control row.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.align(Alignment.TopCenter)) { topGradientBox() }
        Box(Modifier.align(Alignment.BottomCenter)) { bottomGradientBox() }
        when {
            // Loading wins over paused: while loading only the spinner shows, and a playing video
            // that has loaded shows nothing in the middle.
            isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            !isPlaying ->
                IconButton(onClick = onPlayPauseClick, modifier = Modifier.align(Alignment.Center).size(72.dp)) {
                    ComposableSingletonsVideoControls.lambda1629811432()
                }
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same callback as the center button; the icon shows the action a click will take.
            IconButton(onClick = onPlayPauseClick) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    tint = Color.White,
                )
            }
            // currentTime 65000 with duration 3725000 reads 1:05 / 1:02:05; with an unknown
            // duration only 1:05 shows.
            Text(
                if (duration > 0L) "${formatMediaTime(currentTime)} / ${formatMediaTime(duration)}" else formatMediaTime(currentTime),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
            // The Slider's default 0..1 range matches progress, and onProgressChange gets the
            // fraction, not milliseconds; the Spacer takes the same weight, so mute, volume and
            // fullscreen stay at the right edge.
            if (duration > 0L) {
                Slider(value = progress, onValueChange = onProgressChange, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            } else {
                Spacer(Modifier.weight(1f))
            }
            IconButton(onClick = onMuteToggle) {
                Icon(
                    if (isMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = if (isMuted) "Unmute" else "Mute",
                    tint = Color.White,
                )
            }
            // Shows 0 while muted without changing videoVolume; dragging only reports a volume
            // through onVolumeChange and leaves mute to the caller.
            Slider(value = if (isMuted) 0f else videoVolume, onValueChange = onVolumeChange, modifier = Modifier.width(96.dp))
            // Asks for the other mode; the icon changes only when the caller passes the new
            // viewMode.
            IconButton(onClick = { onViewModeClick(if (viewMode == ViewMode.FULLSCREEN) ViewMode.DEFAULT else ViewMode.FULLSCREEN) }) {
                if (viewMode == ViewMode.FULLSCREEN) {
                    Icon(Icons.Filled.FullscreenExit, contentDescription = "Exit fullscreen", tint = Color.White, modifier = Modifier.size(20.dp))
                } else {
                    ComposableSingletonsVideoControls.lambda376544349()
                }
            }
        }
    }
}

/** [millis] as m:ss, or h:mm:ss from an hour on. */
private fun formatMediaTime(millis: Long): String {
    // Negative times clamp to 0, and division truncates, so 1999 ms reads 0:01.
    val seconds = millis.coerceAtLeast(0L) / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    // Minutes are padded only once hours show: 65000 ms reads 1:05 but 3665000 ms reads 1:01:05.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
