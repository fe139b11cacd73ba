/*
 * Disposal handle for a Compose DisposableEffect that calls the view model's stopWatching when the
 * effect leaves composition or restarts.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.runtime.DisposableEffectResult

import com.bririria.amethyst.commons.buzz.WorkflowRunBoardViewModel

class StopWatchingOnDispose(
    private val viewModel: WorkflowRunBoardViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.stopWatching()
}
