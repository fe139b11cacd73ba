// Stand-in for the ComposeMediaPlayer library's VideoPlayerSurface (io.github.kdroidfilter.composemediaplayer),
// which is not served on Maven Central: a plain placeholder (a dark box with the player's url), no video frames.
package io.github.kdroidfilter.composemediaplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale

@Composable
fun VideoPlayerSurface(
    playerState: VideoPlayerState,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // contentScale is not applied here; the library's surface uses it to scale the video.
    Box(modifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
        Text(playerState.url ?: "", color = Color.LightGray)
    }
}
