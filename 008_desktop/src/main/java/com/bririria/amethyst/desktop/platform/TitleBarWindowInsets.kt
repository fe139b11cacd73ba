@file:OptIn(InternalComposeUiApi::class)

package com.bririria.amethyst.desktop.platform

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.PlatformInsets
import androidx.compose.ui.platform.PlatformWindowInsets

/**
 * Raises the top of the caption bar and system bar insets of [base] to at least [topPx], so
 * content is laid out below a title bar of that height.
 *
 * Top edge only: every other inset, and every other edge, is passed through from [base]
 * unchanged. Excluding safe insets drops the reservation; otherwise it is kept.
 */
internal class TitleBarWindowInsets(
    private val base: PlatformWindowInsets,
    private val topPx: Int,
) : PlatformWindowInsets by base {
    override val captionBar = base.captionBar.withTopAtLeast(topPx)

    override val systemBars = base.systemBars.withTopAtLeast(topPx)

    override fun excluding(
        safeInsets: Boolean,
        ime: Boolean,
    ): PlatformWindowInsets =
        if (safeInsets) {
            // Returns base's result unwrapped, so the raised top edge is gone from here on.
            base.excluding(safeInsets, ime)
        } else {
            // Re-wrapping the excluded base keeps the title bar reservation on the result, so
            // repeated excluding calls without safe insets still reserve topPx.
            TitleBarWindowInsets(base.excluding(safeInsets, ime), topPx)
        }
}

/** These insets with the top edge raised to at least [top]; the other edges unchanged. */
private fun PlatformInsets.withTopAtLeast(top: Int): PlatformInsets = PlatformInsets(left, maxOf(this.top, top), right, bottom)
