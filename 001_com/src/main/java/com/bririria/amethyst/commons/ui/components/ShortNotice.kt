/*
 * Sends brief messages through a SnackbarHostState taken from a composition local. Each window
 * provides its own host. ShortNotice binds a host to a duration, and the two remember functions
 * give short or long variants tied to the current host.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Where notices show: the app shell gives each window one host and draws it (a `SnackbarHost`).
 * Outside a window (tests, previews) a notice goes to a host nobody draws.
 */
val LocalNoticeHost = staticCompositionLocalOf { SnackbarHostState() }

/** A brief message to the user, such as "Copied". [show] returns when the message is dismissed. */
class ShortNotice(
    private val host: SnackbarHostState,
    private val duration: SnackbarDuration,
) {
    suspend fun show(message: String) {
        // A dismiss button is shown for every duration except Short, so long notices can be closed
        // early. The call suspends until the snackbar leaves the screen.
        host.showSnackbar(message, withDismissAction = duration != SnackbarDuration.Short, duration = duration)
    }
}

/** A notice shown for a few seconds. */
@Composable
fun rememberShortNotice(): ShortNotice {
    val host = LocalNoticeHost.current
    // Keyed by the host, so moving to a window with a different host creates a notice bound to
    // that window's host.
    return remember(host) { ShortNotice(host, SnackbarDuration.Short) }
}

/** A notice shown long enough to read an error, with a button to dismiss it. */
@Composable
fun rememberLongNotice(): ShortNotice {
    val host = LocalNoticeHost.current
    return remember(host) { ShortNotice(host, SnackbarDuration.Long) }
}
