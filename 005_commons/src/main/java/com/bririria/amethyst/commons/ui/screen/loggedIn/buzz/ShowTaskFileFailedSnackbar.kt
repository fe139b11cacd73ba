/*
 * Shows a fixed snackbar message when filing a task failed, as a suspend function taking a
 * CoroutineScope.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body shown after filing a task failed.
 */
internal class ShowTaskFileFailedSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the snackbar is dismissed.
        snackbar.showSnackbar("Couldn't file the task — check you can post here")
    }
}
