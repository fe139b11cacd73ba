package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.DrawingReplay
import com.bririria.amethyst.commons.drawing.DrawingStroke
import com.bririria.amethyst.commons.drawing.PaperPattern

/**
 * Degrees the glue-strip paper is tilted by.
 */
private const val STICKY_TILT = -2f

/**
 * Plays [strokes] as a looping replay on [background]. The loop is an infinite linear animation over
 * the replay's duration; each tick maps it to a replay time and lets [ReplayFrameRenderer] draw the
 * frame. Glue-strip paper is shown tilted by [STICKY_TILT].
 */
@Composable
fun ReplayPreview(
    background: DrawingBackground,
    strokes: List<DrawingStroke>,
    modifier: Modifier = Modifier,
    /**
     * Paints the background; defaults to one built from [background].
     */
    painter: BackgroundPainter = remember(background) { BackgroundPainter(background) },
) {
    val replay = remember(strokes) { DrawingReplay(strokes) }
    // Remembered so its cached layers survive across frames.
    val renderer = remember(painter, strokes, replay) { ReplayFrameRenderer(painter, strokes, replay) }
    // An empty replay has 0 ms duration, so this keeps the tween at least 1 ms long.
    val durationMs = replay.durationMs.toInt().coerceAtLeast(1)
    val loopStart = 0f
    val loopEnd = durationMs.toFloat()
    val loopSpec = tween<Float>(durationMs, easing = LinearEasing)
    // Restart jumps from loopEnd back to 0. The renderer sees that as a backward seek and refills
    // its done layer.
    val loopT = rememberInfiniteTransition().animateFloat(
        initialValue = loopStart,
        targetValue = loopEnd,
        animationSpec = infiniteRepeatable(loopSpec, repeatMode = RepeatMode.Restart),
    )
    // derivedStateOf notifies only when the mapped replay time changes, so ticks that map to the
    // same time cause no redraw.
    val frameTime by remember(replay, loopT) { derivedStateOf { replay.replayTimeAt(loopT.value.toLong()) } }
    val tilt = if ((background as? DrawingBackground.Paper)?.paper?.pattern == PaperPattern.GLUE_STRIP) STICKY_TILT else 0f

    // The rotation sits on the frame's modifier, so the paper and the canvas tilt together.
    PaperFrame(background, modifier.rotate(tilt)) {
        Canvas(Modifier.fillMaxSize()) {
            // drawFrame is a member extension of the renderer, so it needs the renderer in scope.
            renderer.run { drawFrame(frameTime) }
        }
    }
}
