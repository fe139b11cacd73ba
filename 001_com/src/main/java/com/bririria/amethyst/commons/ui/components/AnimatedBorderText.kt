/*
 * Draws single-line text inside a rounded border whose gradient keeps turning. An infinite
 * transition moves an angle from 0 to 360 degrees every three seconds. drawWithCache builds the
 * ring path and sweep brush once per size. Each frame then draws the text, followed by a
 * brush-filled circle rotated by the current angle and clipped to the ring. Because the padding
 * comes after drawWithCache in the chain, the ring surrounds the padded text.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * [text] on one line inside a border with rounded corners whose colours keep turning around it,
 * to mark text that carries more than it shows.
 */
@Composable
fun AnimatedBorderTextCornerRadius(
    text: String,
    fontSize: TextUnit,
) {
    // The first colour is repeated at the end, so the sweep gradient closes without a seam where
    // it starts.
    val colors =
        listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.tertiary,
            MaterialTheme.colorScheme.secondary,
            MaterialTheme.colorScheme.primary,
        )
    // Linear easing and Restart give a constant speed. Since 360 and 0 degrees are the same angle,
    // the jump at each restart does not show.
    val turn by rememberInfiniteTransition(label = "AnimatedBorder").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 3000, easing = LinearEasing), RepeatMode.Restart),
        label = "AnimatedBorderTurn",
    )
    Text(
        text = text,
        fontSize = fontSize,
        maxLines = 1,
        modifier =
            Modifier
                .drawWithCache {
                    val stroke = 1.5.dp.toPx()
                    val radius = 6.dp.toPx()
                    // The border is the ring between the outer rounded rectangle and the same one
                    // set in by the stroke width.
                    val ring =
                        Path().apply {
                            op(
                                Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(radius))) },
                                Path().apply {
                                    // The inner corners use the radius minus the stroke, so the
                                    // ring keeps the same width around the bends. With 6 dp and
                                    // 1.5 dp, the inner radius is 4.5 dp.
                                    addRoundRect(
                                        RoundRect(stroke, stroke, size.width - stroke, size.height - stroke, CornerRadius(radius - stroke)),
                                    )
                                },
                                PathOperation.Difference,
                            )
                        }
                    val brush = Brush.sweepGradient(colors, center = Offset(size.width / 2, size.height / 2))
                    // The circle's radius is the full diagonal, about twice what covering the box
                    // needs, so no corner is left bare at any rotation.
                    val reach = hypot(size.width, size.height)
                    // turn is read only inside the draw block, so each animation frame redraws
                    // without rebuilding the ring or the brush.
                    onDrawWithContent {
                        // The text is drawn first, so the ring lies over it.
                        drawContent()
                        // The gradient turns under the fixed ring, so only its colours move.
                        clipPath(ring) {
                            rotate(turn) { drawCircle(brush, radius = reach) }
                        }
                    }
                }.padding(horizontal = 4.dp, vertical = 1.dp),
    )
}
