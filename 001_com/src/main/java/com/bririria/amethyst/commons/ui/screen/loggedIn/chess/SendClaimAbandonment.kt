/*
 * Suspending account extension that runs the given chess game view model's claimAbandonment call
 * inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import com.bririria.amethyst.commons.nip64Chess.ChessGameViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

suspend fun BaseAccountViewModel.sendClaimAbandonment(viewModel: ChessGameViewModel) {
    reportSignerErrors {
        viewModel.claimAbandonment()
    }
}
