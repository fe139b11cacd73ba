package com.bririria.amethyst.commons.ui.note.platform

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.richtext.LocalMediaUrlView
import com.bririria.amethyst.commons.richtext.MediaLinks
import com.bririria.amethyst.commons.richtext.MediaUrlImage
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.collections.immutable.ImmutableList

/**
 * One picture of a gallery ([images]): through the window's media view, which opens the lightbox
 * on the whole gallery; without one, the picture alone, scaled by [contentScale].
 */
@Composable
fun ZoomableContentView(
    content: MediaUrlImage,
    images: ImmutableList<MediaUrlImage>,
    roundedCorner: Boolean,
    contentScale: ContentScale,
    accountViewModel: AccountViewModel,
) {
    val mediaView = LocalMediaUrlView.current
    if (mediaView != null) {
        val links = remember(images) { MediaLinks(images.map { it.url }, emptyList(), emptyList()) }
        mediaView(content.url, links)
    } else {
        MyAsyncImage(
            imageUrl = content.url,
            contentDescription = null,
            contentScale = contentScale,
            mainImageModifier = if (roundedCorner) Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)) else Modifier.fillMaxWidth(),
            accountViewModel = accountViewModel,
        )
    }
}
