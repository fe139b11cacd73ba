/*
 * Animates media opening out of, and closing back into, a source element on screen. Anchors record
 * a source's layout coordinates through zoomSourceAnchor. They can also register by key in a
 * ZoomSourceGroup, so zoomSourceFor can find the source of whichever item is shown and capture its
 * window bounds. rememberZoomTransition keeps one ZoomTransition whose progress animates to 1 once
 * the media has a size, and back to 0 on exit before onDismissed runs. zoomTransitionLayer reads
 * that progress on each layer update to scale, translate and clip the media between the source
 * rect and its own laid-out bounds.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import net.engawapg.lib.zoomable.ZoomState

val LocalZoomViewport = staticCompositionLocalOf<ZoomViewport?> { null }
val LocalZoomSourceGroup = staticCompositionLocalOf<ZoomSourceGroup?> { null }

@Composable
fun rememberZoomSourceAnchor(key: Any? = null): ZoomSourceAnchor {
    val viewport = LocalZoomViewport.current
    // The viewport is reassigned on every recomposition, so the remembered anchor always carries
    // the nearest provided LocalZoomViewport, or null.
    val anchor = remember { ZoomSourceAnchor() }.apply { this.viewport = viewport }
    val group = LocalZoomSourceGroup.current
    // An anchor is registered only when there is both a group and a key. A change of group, key or
    // anchor disposes the old entry before adding the new one, so the group keeps no anchor for a
    // composable that has left.
    DisposableEffect(group, key, anchor) {
        if (group != null && key != null) {
            group.add(key, anchor)
            onDispose { group.remove(key, anchor) }
        } else {
            onDispose {}
        }
    }
    return anchor
}

@Composable
fun ProvideZoomSourceGroup(content: @Composable () -> Unit) {
    val group = remember { ZoomSourceGroup() }
    CompositionLocalProvider(LocalZoomSourceGroup provides group, content = content)
}

fun zoomSourceFor(
    shown: Any?,
    opened: Any?,
    openedAnchor: ZoomSourceAnchor?,
    group: ZoomSourceGroup?,
): ZoomSource? =
    when {
        // If nothing distinct is shown, or the opened item is still the one shown, the opened
        // anchor is used. Otherwise the shown item's anchor is looked up, and a missing group, a
        // missing anchor or a null capture all fall back to ZoomSource.offscreen.
        shown == null || shown == opened -> openedAnchor?.capture()
        else -> group?.anchorFor(shown)?.capture() ?: ZoomSource.offscreen
    }

fun Modifier.zoomSourceAnchor(anchor: ZoomSourceAnchor): Modifier =
    onPlaced { anchor.coordinates = it }

fun LayoutCoordinates.zoomSource(viewport: Rect? = null): ZoomSource {
    val root = findRootCoordinates()
    // Unclipped bounds, so the full source size is known even when partly scrolled off.
    val local = root.localBoundingBoxOf(this, clipBounds = false)
    val topLeft = root.localToWindow(local.topLeft)
    val bottomRight = root.localToWindow(local.bottomRight)
    // boundsInWindow is clipped by ancestors, so it can be smaller than the full bounds, and an
    // optional viewport narrows it further.
    val visibleBounds = boundsInWindow()

    return ZoomSource(
        bounds = Rect(topLeft, bottomRight),
        visibleBounds = if (viewport != null) visibleBounds.intersect(viewport) else visibleBounds,
    )
}

@Composable
fun rememberZoomTransition(
    anchor: ZoomSourceAnchor?,
    sourceCornerRadius: Dp = 0.dp,
    onDismissed: () -> Unit,
): ZoomTransition {
    // The lambda is rebuilt only when the anchor changes, and it captures at call time, so each
    // read sees the anchor's latest placement.
    val source = remember(anchor) { { anchor?.capture() } }
    return rememberZoomTransition(
        source = source,
        sourceCornerRadius = sourceCornerRadius,
        onDismissed = onDismissed,
    )
}

@Composable
fun rememberZoomTransition(
    source: () -> ZoomSource?,
    sourceCornerRadius: Dp = 0.dp,
    onDismissed: () -> Unit,
): ZoomTransition {
    val currentSource by rememberUpdatedState(source)
    // The transition is created once, and reading currentSource inside the lambda lets later
    // source lambdas take effect without rebuilding it. sourceCornerRadius is taken from the first
    // composition only.
    val transition = remember { ZoomTransition({ currentSource() }, sourceCornerRadius) }
    val currentOnDismissed by rememberUpdatedState(onDismissed)

    // Starts the enter animation once the media has been laid out with a non-empty size.
    LaunchedEffect(transition) {
        snapshotFlow { transition.mediaBounds }
            .filter { it != null && it.width > 0f && it.height > 0f }
            .first()
        // The enter tween starts only after first() returns, so progress is not animated until the
        // media has a real size.
        transition.animatable.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
    }

    // Keyed on isExiting, so a change cancels the running effect, and onDismissed runs only if the
    // 250 ms exit animation finishes without being cancelled.
    LaunchedEffect(transition.isExiting) {
        if (transition.isExiting) {
            transition.animatable.animateTo(0f, tween(250, easing = FastOutSlowInEasing))
            currentOnDismissed()
        }
    }

    return transition
}

fun Modifier.zoomTransitionContainer(transition: ZoomTransition): Modifier =
    onPlaced { transition.layerSpace.parent = it }

fun Modifier.zoomTransitionLayer(
    transition: ZoomTransition,
    zoomState: () -> ZoomState? = { null },
): Modifier =
    graphicsLayer {
        val source = transition.sourceBounds
        val sourceBounds = source?.bounds
        val visibleSourceBounds = source?.visibleBounds
        val localBounds = transition.mediaBounds

        if (sourceBounds != null &&
            visibleSourceBounds != null &&
            localBounds != null &&
            sourceBounds.hasArea() &&
            visibleSourceBounds.hasArea() &&
            localBounds.hasArea()
        ) {
            val zoom = zoomState()
            // Uses the rect the media shows after pinch zoom, so closing brings the zoomed view,
            // not the unzoomed one, onto the source.
            val presentedBounds = localBounds.zoomedBy(zoom)
            // The cover scale lets the shrunk media fill the source on both axes: a 100x100 source
            // and 400x300 media give max(0.25, 0.333) = 0.333.
            val closedScale = coverScale(source = sourceBounds, image = presentedBounds)
            val progress = transition.progress

            val scale = lerp(closedScale, 1f, progress)
            // With the origin at the top-left, a point p maps to scale * p + d, so at progress 0
            // the media centre lands on the source centre. Continuing the example with source
            // centre (50, 200) and media centre (200, 150): dx = 50 - 66.7 = -16.7 and dy = 200 -
            // 50 = 150.
            val dx = lerp(sourceBounds.center.x - closedScale * presentedBounds.center.x, 0f, progress)
            val dy = lerp(sourceBounds.center.y - closedScale * presentedBounds.center.y, 0f, progress)

            this.transformOrigin = TransformOrigin(0f, 0f)
            this.scaleX = scale
            this.scaleY = scale
            this.translationX = dx
            this.translationY = dy

            // At full progress no clip shape is set here.
            if (progress < 1f) {
                val maxRadius = transition.sourceCornerRadius.toPx()
                // The shape is drawn before the layer scale is applied, so dividing by scale keeps
                // the on-screen radius at the interpolated pixel value.
                val radius = lerp(maxRadius, 0f, progress) / scale
                // Edges cut by the viewport keep square corners.
                val clippedLeft = visibleSourceBounds.left > sourceBounds.left + 0.5f
                val clippedTop = visibleSourceBounds.top > sourceBounds.top + 0.5f
                val clippedRight = visibleSourceBounds.right < sourceBounds.right - 0.5f
                val clippedBottom = visibleSourceBounds.bottom < sourceBounds.bottom - 0.5f

                // Clip rect in layer-local space, growing from the visible source area to the full layer.
                shape =
                    RectClipShape(
                        Rect(
                            left = (lerp(visibleSourceBounds.left, 0f, progress) - dx) / scale,
                            top = (lerp(visibleSourceBounds.top, 0f, progress) - dy) / scale,
                            right = (lerp(visibleSourceBounds.right, size.width, progress) - dx) / scale,
                            bottom = (lerp(visibleSourceBounds.bottom, size.height, progress) - dy) / scale,
                        ),
                        if (clippedTop || clippedLeft) 0f else radius,
                        if (clippedTop || clippedRight) 0f else radius,
                        if (clippedBottom || clippedRight) 0f else radius,
                        if (clippedBottom || clippedLeft) 0f else radius,
                    )
                // Clipping hides the parts of the scaled-down media that lie outside the
                // interpolated source rect.
                clip = true
            }
        } else {
            // Without usable bounds the media only fades in and out with progress.
            alpha = transition.progress
        }
    }.onPlaced { transition.layerSpace.layer = it }

private fun Rect.hasArea(): Boolean = width > 0f && height > 0f

fun Rect.fitAspectRatio(aspectRatio: Float?): Rect {
    // A null ratio, a non-positive ratio or an empty rect returns the rect unchanged.
    if (aspectRatio == null || aspectRatio <= 0f || !hasArea()) return this

    // A rect wider than the ratio has its width narrowed around the centre: 400x200 with ratio 1
    // gives a 200x200 rect starting 100 in from the left. Otherwise the height is reduced the same
    // way.
    return if (width / height > aspectRatio) {
        val fittedWidth = height * aspectRatio
        Rect(
            left = center.x - fittedWidth / 2f,
            top = top,
            right = center.x + fittedWidth / 2f,
            bottom = bottom,
        )
    } else {
        val fittedHeight = width / aspectRatio
        Rect(
            left = left,
            top = center.y - fittedHeight / 2f,
            right = right,
            bottom = center.y + fittedHeight / 2f,
        )
    }
}

private fun Rect.zoomedBy(zoom: ZoomState?): Rect {
    // A null zoom leaves the rect as it is, with scale 1 and no offset; otherwise the rect is
    // scaled about its centre and then shifted by the zoom offsets.
    val zoomScale = zoom?.scale ?: 1f
    val halfWidth = width * zoomScale / 2f
    val halfHeight = height * zoomScale / 2f
    val centerX = this.center.x + (zoom?.offsetX ?: 0f)
    val centerY = this.center.y + (zoom?.offsetY ?: 0f)

    return Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
}

/**
 * Taking the larger ratio makes the scaled image at least as large as the source on both axes. The
 * call in zoomTransitionLayer checks that both rects have area first.
 */
fun coverScale(
    source: Rect,
    image: Rect,
): Float =
    maxOf(
        source.width / image.width,
        source.height / image.height,
    )
