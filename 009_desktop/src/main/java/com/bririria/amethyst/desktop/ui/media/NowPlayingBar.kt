/*
 * Shows a slim bar for the video loaded in the shared GlobalMediaPlayer, reading two things from
 * its videoState: whether a now-playing url exists, and the current url with its error. The bar
 * renders only when both agree there is a playable url. Its buttons either call back into the
 * player or start a save of that url.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import kotlinx.coroutines.launch

/** While a video is loaded (not one that failed to open): its name, and Save (to a file the user picks), Fullscreen and Stop. */
@Composable
fun NowPlayingBar() {
    // The derived flow is remembered so a new one isn't built on every recomposition; it reads as
    // false until it first emits.
    val loaded by remember { GlobalMediaPlayer.videoState.hasNowPlayingUrl() }.collectAsState(false)
    // A url whose state carries an error counts as nothing playing.
    val url = GlobalMediaPlayer.videoState.collectAsState().value.let { if (it.error == null) it.url else null }
    if (!loaded || url == null) return
    val scope = rememberCoroutineScope()
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The shown name is the last path segment without the query: for a url ending in
            // /clips/cat.mp4?t=10 it shows cat.mp4.
            Text(
                url.substringBefore('?').substringAfterLast('/'),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The save runs in this bar's scope, so it is cancelled if the bar leaves composition
            // before it finishes.
            IconButton(onClick = { scope.launch { saveMediaFromPlayer(url) } }) { ComposableSingletonsNowPlayingBar.lambda_431133525() }
            IconButton(onClick = { GlobalMediaPlayer.toggleFullscreen() }) { ComposableSingletonsNowPlayingBar.lambda1445668613() }
            IconButton(onClick = { GlobalMediaPlayer.stopVideo() }) { ComposableSingletonsNowPlayingBar.lambda1384353964() }
        }
    }
}
