/*
 * Shapes a box to the background's proportions and paints the paper behind whatever it holds, so a
 * canvas placed inside draws on top of the paper.
 */
package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.drawing.DrawingBackground

/** The [background]'s paper at its aspect, painted by a [BackgroundPainter], holding [content]. */
@Composable
fun PaperFrame(
    background: DrawingBackground,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val painter = remember(background) { BackgroundPainter(background) }
    // aspectRatio takes width over height, so aspect is height over width; an aspect of 1.5 gives
    // a box 2 units wide for every 3 high. The clip keeps strokes inside the paper.
    Box(
        modifier
            .aspectRatio(1f / background.aspect)
            .shadow(2.dp)
            .clipToBounds()
            .drawBehind { with(painter) { drawBase() } },
    ) {
        content()
    }
}
