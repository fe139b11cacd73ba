/*
 * Picks a widget for one media link of a note by which list of the note's MediaLinks holds it.
 * Each picture has a local failed flag. A load error from either image loader sets it, and the
 * next composition draws an error line with the file name in place of the picture.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.richtext.MediaLinks
import com.bririria.amethyst.commons.richtext.isAnimatedGifUrl
import com.bririria.amethyst.commons.ui.components.rememberZoomSourceAnchor
import com.bririria.amethyst.commons.ui.components.zoomSourceAnchor

/**
 * One media link under a note's text: a picture (a GIF plays) that opens the note's pictures in the
 * lightbox through [openLightbox], a sound in the [AudioPlayer] card, else a video in the
 * [DesktopVideoPlayer] card.
 */
@Composable
fun NoteMediaView(
    url: String,
    links: MediaLinks,
    openLightbox: (List<String>, Int) -> Unit,
) {
    // Images are checked before audios. Anything in neither list falls to the video player.
    when (url) {
        in links.images -> {
            // Keyed on the url, so a new link starts with the flag cleared and gets its own load
            // attempt.
            var failed by remember(url) { mutableStateOf(false) }
            if (failed) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(MaterialSymbols.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                    // Names the file by the text after the last slash; for a url ending in a slash
                    // this is empty.
                    Text("Can't load ${url.substringAfterLast('/')}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                return
            }
            // The lightbox zooms out of this picture, and back into it.
            val anchor = rememberZoomSourceAnchor(url)
            // Clip comes before clickable, so the press ripple stays inside the rounded corners. A
            // click hands the lightbox every picture of the note and this one's index: for images
            // a, b, c and url b it gets 1. A url listed twice opens at its first place.
            val modifier =
                Modifier
                    .zoomSourceAnchor(anchor)
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("note_image")
                    .clickable { openLightbox(links.images, links.images.indexOf(url)) }
            // GIFs go to AnimatedGifImage so they play. Both branches share the modifier and set
            // failed on error.
            if (isAnimatedGifUrl(url)) {
                AnimatedGifImage(url, modifier, contentDescription = url, contentScale = ContentScale.Fit, onError = { failed = true })
            } else {
                AsyncImage(model = url, contentDescription = url, modifier = modifier, contentScale = ContentScale.Fit, onError = { failed = true })
            }
        }
        in links.audios -> AudioPlayer(url)
        else -> DesktopVideoPlayer(url)
    }
}
