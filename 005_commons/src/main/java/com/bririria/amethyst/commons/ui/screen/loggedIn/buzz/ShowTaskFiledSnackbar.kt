/*
 * Confirms in a snackbar that a task was filed, as a suspend function taking a CoroutineScope.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body shown after a task was filed successfully.
 */
internal class ShowTaskFiledSnackbar(
    private val snackbar: SnackbarHostState,
    private val requireApproval: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // requireApproval is fixed at construction and picks the text: true adds that the task
        // will pause for approval.
        snackbar.showSnackbar(
            if (requireApproval) "Task filed — it'll pause for approval" else "Task filed",
        )
    }
}
