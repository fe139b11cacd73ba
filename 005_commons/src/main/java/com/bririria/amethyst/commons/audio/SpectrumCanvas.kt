package com.bririria.amethyst.commons.audio

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.withFrameNanos

/**
 * Drives a Compose Canvas with a spectrum. The caller supplies both the spectrum flow
 * and the bar painter. Frames are scheduled onto the frame clock ([withFrameNanos]) so
 * motion follows the display rather than how often the audio thread delivers.
 *
 * @param animated false keeps the time passed to [draw] at 0; otherwise it advances every frame.
 */
@Composable
fun SpectrumCanvas(
  spectrum: Flow<Spectrum>,
  palette: VisualizerPalette,
  modifier: Modifier = Modifier,
  decay: Float = 0.85f,
  animated: Boolean = true,
  draw: DrawScope.(levels: FloatArray, timeSec: Float, palette: VisualizerPalette) -> Unit,
) {
  // Empty until the first smoothed levels, so draw must handle an empty array.
  val smoothed = remember { mutableStateOf(FloatArray(0)) }

  // A new spectrum or decay builds a fresh trail, which in turn restarts both effects and replaces
  // the arrivals channel.
  val trail = remember(spectrum, decay) { SpectrumTrail(decay) }
  // Conflated: the collector signals each arrival, and the frame loop waits on it when
  // the trail is empty so it parks instead of spinning.
  val arrivals = remember(trail) { Channel<Unit>(Channel.CONFLATED) }

  // Feed every incoming spectrum into the trail and wake the frame loop.
  LaunchedEffect(spectrum, trail) {
    spectrum.collect {
      trail.offer(it)
      // Never suspends; several arrivals between frames collapse into one wake-up.
      arrivals.trySend(Unit)
    }
  }

  val timeSec = remember { mutableStateOf(0f) }

  LaunchedEffect(trail) {
    while (true) {
      val t = withFrameNanos { it }
      val levels = trail.nextOrNull(t)
      if (levels != null) {
        smoothed.value = levels
      } else if (trail.isEmpty()) {
        // Nothing left to draw: wait for the next spectrum instead of requesting frames.
        arrivals.receive()
      }
    }
  }

  if (animated) {
    // Keyed on Unit: leaves composition when animated turns false, and timeSec keeps its value, so
    // re-enabling resumes from there.
    LaunchedEffect(Unit) {
      // Zero marks "no previous frame", so the first frame only records the clock and time starts
      // without a jump.
      var prevMs = 0L
      while (true) {
        withFrameMillis { now ->
          if (prevMs != 0L) timeSec.value += (now - prevMs) / 1000f
          prevMs = now
        }
      }
    }
  }

  Canvas(modifier) { draw(smoothed.value, if (animated) timeSec.value else 0f, palette) }
}
