/*
 * Loads a remote image through Coil's subcomposing image and chooses what to draw from the
 * painter's current state. If the account settings turn images off, a tappable placeholder box is
 * composed instead, and no image request is made until the user taps it.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * An image loaded from [imageUrl]. While it loads, [onLoadingBackground] (or a plain
 * [onBackgroundColor] box) fills [placeholderModifier]; if it fails, [onError] shows. When the
 * account's settings turn images off, a download button stands in its place until tapped.
 */
@Composable
fun MyAsyncImage(
    imageUrl: String,
    contentDescription: String?,
    contentScale: ContentScale,
    mainImageModifier: Modifier = Modifier,
    loadedImageModifier: Modifier = Modifier,
    placeholderModifier: Modifier = mainImageModifier,
    accountViewModel: AccountViewModel,
    onLoadingBackground: (@Composable () -> Unit)? = null,
    onBackgroundColor: Color? = null,
    onError: (@Composable () -> Unit)? = null,
) {
    // The setting is read once for each URL. A settings change does not flip an image already
    // composed for the same URL, while a new URL reads the setting again.
    var showImage by remember(imageUrl) { mutableStateOf(accountViewModel.settings.showImages()) }
    if (!showImage) {
        Box(placeholderModifier.clickable { showImage = true }, contentAlignment = Alignment.Center) {
            `ComposableSingletons$MyAsyncImageKt`.`lambda$-525172422`()
        }
        return
    }
    // The main modifier sizes the whole image slot, while the loaded and placeholder modifiers
    // apply only to what is drawn inside it for each state.
    SubcomposeAsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        contentScale = contentScale,
        modifier = mainImageModifier,
    ) {
        val state by painter.state.collectAsState()
        // Success draws the loaded image. Error draws onError, or nothing when it is null. Loading
        // and empty states fall through to the loading slot, then to the colour box, then to
        // nothing.
        when (state) {
            is AsyncImagePainter.State.Success -> SubcomposeAsyncImageContent(loadedImageModifier)
            is AsyncImagePainter.State.Error -> onError?.invoke()
            else ->
                when {
                    onLoadingBackground != null -> onLoadingBackground()
                    // The placeholder modifier defaults to the main image modifier, so a plain
                    // colour box fills the same area the image will take.
                    onBackgroundColor != null -> Box(placeholderModifier.background(onBackgroundColor))
                    else -> Unit
                }
        }
    }
}
