/*
 * Tracks the geometry a zoom animation needs. Anchors record where each piece of media is laid out
 * and are grouped by key, and the viewport gives the scrolling area each source is cut to. A
 * transition captures a source lazily, maps it from window coordinates into its container, records
 * where the shown media lands in the layer, and exposes an animatable progress from 0 to 1. The
 * corner-specific clip shape outlines a given rectangle, whatever size it is drawn at.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** Where a zoom starts from, in window coordinates: the media's whole [bounds], and the part of it on screen ([visibleBounds]). */
@Immutable
class ZoomSource(
    val bounds: Rect,
    val visibleBounds: Rect,
) {
    companion object {
        /** A source that is not on screen: the zoom only fades. */
        val offscreen = ZoomSource(Rect.Zero, Rect.Zero)
    }
}

/** The scrolling area media sits in; a source is cut to it. */
class ZoomViewport {
    var coordinates: LayoutCoordinates? = null

    /**
     * A missing or detached layout gives null, so a source is then not cut to any viewport.
     */
    val bounds: Rect? get() = coordinates?.takeIf { it.isAttached }?.boundsInWindow()
}

/** A piece of media a zoom can start from ([capture]), once it is placed ([coordinates]). */
class ZoomSourceAnchor {
    var viewport: ZoomViewport? = null
    var coordinates: LayoutCoordinates? = null

    /** Where the media is now, or null when it is not placed. */
    fun capture(): ZoomSource? = coordinates?.takeIf { it.isAttached }?.zoomSource(viewport?.bounds)
}

/** The anchors of the media on screen, by key (a url), so a zoom can go back to the one shown last. */
class ZoomSourceGroup {
    /**
     * Each key maps to at most one anchor, and a later add under the same key replaces the earlier
     * one.
     */
    private val anchors = HashMap<Any, ZoomSourceAnchor>()

    fun add(
        key: Any,
        anchor: ZoomSourceAnchor,
    ) {
        anchors[key] = anchor
    }

    fun remove(
        key: Any,
        anchor: ZoomSourceAnchor,
    ) {
        // The two-argument remove deletes the entry only if it still maps to this anchor, so an
        // old anchor leaving does not drop a newer one registered under the same key.
        anchors.remove(key, anchor)
    }

    fun anchorFor(key: Any): ZoomSourceAnchor? = anchors[key]
}

/**
 * A zoom of media from where it sits ([sourceBounds]) to where it is shown over the window
 * ([mediaBounds]): [progress] runs from 0 (at the source) to 1 (shown); [exit] runs it back.
 * [layerSpace] holds the container's and the layer's coordinates, which the source is mapped into.
 */
@Stable
class ZoomTransition(
    private val source: () -> ZoomSource?,
    val sourceCornerRadius: Dp,
) {
    class LayerSpace {
        var parent: LayoutCoordinates? = null
        var layer: LayoutCoordinates? = null
    }

    /**
     * Progress starts at 0, at the source. Whoever drives the animatable moves it between 0 and 1.
     */
    val animatable = Animatable(0f)
    val progress: Float get() = animatable.value
    val layerSpace = LayerSpace()

    var isExiting by mutableStateOf(false)
        private set

    /** The media's bounds inside the layer, once it is laid out and its shape known. */
    var mediaBounds by mutableStateOf<Rect?>(null)
        private set

    /** The source in the container's coordinates, which the layer's transform works in. */
    val sourceBounds: ZoomSource?
        get() {
            val captured = source() ?: return null
            // Without an attached container, the source is returned in window coordinates
            // unchanged.
            val parent = layerSpace.parent?.takeIf { it.isAttached } ?: return captured
            // This gives the window origin in container coordinates, so adding it converts window
            // positions. Example: a container at window (100, 50) gives (-100, -50), and a source
            // at window (120, 80) becomes (20, 30).
            val origin = parent.windowToLocal(Offset.Zero)
            return ZoomSource(captured.bounds.translate(origin), captured.visibleBounds.translate(origin))
        }

    /** The media shown is placed at [coordinates], with [aspectRatio] (width / height) when known. */
    fun onMediaPositioned(
        coordinates: LayoutCoordinates,
        aspectRatio: Float?,
    ) {
        // If either the layer or the media is detached, the previous bounds are kept instead of
        // being cleared.
        val layer = layerSpace.layer?.takeIf { it.isAttached } ?: return
        if (!coordinates.isAttached) return
        // clipBounds is false so the full media box is measured even where a parent clips it,
        // before the aspect ratio is fitted.
        mediaBounds = layer.localBoundingBoxOf(coordinates, clipBounds = false).fitAspectRatio(aspectRatio)
    }

    fun exit() {
        // This only raises the flag. It does not move the animatable.
        isExiting = true
    }
}

/** A rectangle with its own radius at each corner (top-left, top-right, bottom-right, bottom-left), in the layer's own coordinates. */
class RectClipShape(
    private val rect: Rect,
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomRight: Float,
    private val bottomLeft: Float,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline =
        Outline.Generic(
            Path().apply {
                // The outline uses the stored rectangle and ignores the size passed in. Each
                // corner radius is the same on both axes.
                addRoundRect(
                    RoundRect(rect, CornerRadius(topLeft), CornerRadius(topRight), CornerRadius(bottomRight), CornerRadius(bottomLeft)),
                )
            },
        )
}
