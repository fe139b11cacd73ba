/*
 * Suspending account extension that runs the given chess game view model's acceptDraw call inside
 * reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import com.bririria.amethyst.commons.nip64Chess.ChessGameViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

suspend fun BaseAccountViewModel.sendAcceptDraw(viewModel: ChessGameViewModel) {
    reportSignerErrors {
        viewModel.acceptDraw()
    }
}
