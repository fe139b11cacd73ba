/*
 * Suspending account extension that passes the from and to strings and the draw-offer flag,
 * unchanged, to the chess game view model's move call within reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import com.bririria.amethyst.commons.nip64Chess.ChessGameViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

suspend fun BaseAccountViewModel.sendMove(
    viewModel: ChessGameViewModel,
    from: String,
    to: String,
    offerDraw: Boolean,
) {
    reportSignerErrors {
        viewModel.move(from, to, offerDraw)
    }
}
