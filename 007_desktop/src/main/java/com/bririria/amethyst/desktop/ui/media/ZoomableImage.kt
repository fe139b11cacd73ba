/*
 * Shows one image URL filling its space and lets the user zoom and pan it, reporting its layout
 * position and aspect ratio to an optional callback. Zoom, pan and load status live in remembered
 * state that three pointer handlers write and a graphics layer reads, so each gesture redraws the
 * image scaled and shifted. GIF URLs go to AnimatedGifImage and other URLs go to Coil's
 * AsyncImage, whose state callback supplies the aspect ratio. The callback fires only once both
 * layout and load have happened, triggered by whichever of the two comes last.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.bririria.amethyst.commons.richtext.isAnimatedGifUrl

/**
 * ZoomableImage - Shared zoomable image composable.
 * Routes to AnimatedGifImage for GIFs, AsyncImage for other formats.
 * Features: pinch-to-zoom, double-tap to reset, pan when zoomed.
 */
@Composable
fun ZoomableImage(
    url: String,
    modifier: Modifier = Modifier,
    onMediaPositioned: ((LayoutCoordinates, Float?) -> Unit)? = null,
) {
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var aspectRatio by remember { mutableStateOf<Float?>(null) }
    // A scale of 1 is the fitted size; pinch and wheel multiply it and double-tap puts it back.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    // Reports position and aspect ratio once both the layout and the image are available
    fun report() {
        // Returns early until the first layout pass; with the loaded check, whichever of layout or
        // load finishes second is the one that sends the report.
        val c = coordinates ?: return
        if (loaded && onMediaPositioned != null) {
            onMediaPositioned.invoke(c, aspectRatio)
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTapGestures(
                        onDoubleTap = {
                            // Reset zoom on double-tap
                            scale = 1f
                            offsetX = 0f
                            offsetY = 0f
                        },
                        onTap = {
                            // Single tap is ignored
                        },
                    )
                }.pointerInput(Unit) {
                    // Reads every raw pointer event and consumes none of them, so the tap and drag
                    // detectors in the sibling handlers still receive the same events.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            val zoom = event.calculateZoom()
                            if (zoom != 1f) {
                                scale *= zoom
                            }
                            // A mouse has no pinch: its wheel zooms in (up) and out (down) by steps.
                            val wheel = if (event.type == PointerEventType.Scroll) event.changes.sumOf { it.scrollDelta.y.toDouble() } else 0.0
                            // An up notch gives a negative y, so scale goes from 1 to 1.25; a down
                            // notch then gives 1.25 × 0.8 = 1.0, so one step each way cancels out.
                            // Neither this path nor the pinch path limits scale.
                            if (wheel != 0.0) scale *= if (wheel < 0) 1.25f else 0.8f
                        }
                    }
                }.pointerInput(Unit) {
                    detectDragGestures(
                        onDrag = { _, dragAmount ->
                            // Pan when zoomed in
                            if (scale > 1f) {
                                // Drag deltas are added unchanged, and the offsets remain after
                                // zooming back down to 1 until a double-tap clears them.
                                offsetX += dragAmount.x
                                offsetY += dragAmount.y
                            }
                        },
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the callback, so a new callback gets a fresh lambda, while the coordinates it
        // writes persist because that state is remembered outside.
        val onPositioned =
            remember(onMediaPositioned) {
                { coords: LayoutCoordinates ->
                    coordinates = coords
                    report()
                    Unit
                }
            }

        // onGloballyPositioned comes before graphicsLayer, so the coordinates it receives are
        // those of the laid-out box rather than the zoomed and panned drawing.
        val imageModifier =
            Modifier
                .fillMaxSize()
                .onGloballyPositioned(onPositioned)
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offsetX,
                    translationY = offsetY,
                )

        if (isAnimatedGifUrl(url)) {
            // GIF dimensions are never read here, so aspectRatio stays null for GIFs and the
            // report is sent on the first layout.
            loaded = true // GIFs count as loaded right away
            AnimatedGifImage(
                url = url,
                modifier = imageModifier,
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
        } else {
            // Only Success and Error change state; loading and empty states leave loaded false, so
            // no report is sent yet.
            val onState =
                remember(onMediaPositioned) {
                    { state: AsyncImagePainter.State ->
                        when (state) {
                            is AsyncImagePainter.State.Success -> {
                                val size = state.painter.intrinsicSize
                                // Width over height, so 1920×1080 gives about 1.78; an unspecified
                                // or zero-sized painter yields null instead of a division by zero.
                                aspectRatio = if (size.isSpecified && size.width > 0 && size.height > 0) {
                                    size.width / size.height
                                } else {
                                    null
                                }
                                loaded = true
                                report()
                                Unit
                            }
                            is AsyncImagePainter.State.Error -> {
                                // A failed load still counts as loaded so the caller is notified,
                                // passing whatever aspectRatio was last set, which is null unless
                                // an earlier success set one.
                                loaded = true
                                report()
                                Unit
                            }
                            else -> Unit
                        }
                    }
                }
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = imageModifier,
                onState = onState,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
