/*
 * Calls stopWatching on the board view model when the owning Compose disposable effect leaves
 * composition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.runtime.DisposableEffectResult

import com.bririria.amethyst.commons.buzz.AgentWorkBoardViewModel

private class WatchingDisposable(
    private val viewModel: AgentWorkBoardViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopWatching()
    }
}
