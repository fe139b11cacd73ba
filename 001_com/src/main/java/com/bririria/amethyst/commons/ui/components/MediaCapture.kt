package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import coil3.compose.AsyncImagePainter

/**
 * Capture-mode coordination. Null unless a capture renderer provides a
 * [MediaCaptureState]; every code path that consults it short-circuits to
 * a no-op when it is absent.
 *
 * Two ways to opt in:
 *
 *  - For an `AsyncImage` (or any `AsyncImage` wrapper), use
 *    [rememberCaptureLoadingTracker] — it auto-gates on capture mode,
 *    so callers don't need to check.
 *  - For other loading UI (spinners, placeholders, …), call
 *    [ReportCaptureLoading]. Reports "I'm loading" only when a capture
 *    state exists.
 */
val LocalMediaCapture = staticCompositionLocalOf<MediaCaptureState?> { null }

/**
 * Register a "still loading" signal for the duration of this composition.
 * The signal is released by [DisposableEffect] when the composable leaves.
 */
@Composable
fun ReportCaptureLoading() {
    val capture = LocalMediaCapture.current ?: return
    // Keyed on the state object: if a different one is provided, end() runs on the old one before
    // begin() on the new.
    DisposableEffect(capture) {
        capture.begin()
        onDispose { capture.end() }
    }
}

/**
 * The one-stop tracker for AsyncImage-style media. Auto-gates on capture
 * mode — returns null when no [MediaCaptureState] is provided, so callers
 * can pass the result straight to `AsyncImage(onState = …)`.
 *
 * Follows Coil's [AsyncImagePainter.State]: Loading keeps capture waiting;
 * Success / Error release it. The tracker starts out as loading, so the
 * signal is reported from the first composition on.
 */
@Composable
fun rememberCaptureLoadingTracker(key: Any?): ((AsyncImagePainter.State) -> Unit)? {
    if (LocalMediaCapture.current == null) return null
    var loading by remember(key) { mutableStateOf(true) }
    // Keyed on `key`, so a new image source starts out loading again and capture waits for it,
    // even if the previous one had finished.
    if (loading) {
        // Leaving this branch disposes the effect and calls end(); returning to loading calls
        // begin() again, so the count stays balanced.
        ReportCaptureLoading()
    }
    // Same key as `loading`, so the callback always writes the flag that is currently read. Other
    // states, such as Empty, leave it unchanged.
    return remember(key) {
        { state: AsyncImagePainter.State ->
            when (state) {
                is AsyncImagePainter.State.Loading -> loading = true
                is AsyncImagePainter.State.Success,
                is AsyncImagePainter.State.Error,
                -> loading = false
                else -> Unit
            }
        }
    }
}
