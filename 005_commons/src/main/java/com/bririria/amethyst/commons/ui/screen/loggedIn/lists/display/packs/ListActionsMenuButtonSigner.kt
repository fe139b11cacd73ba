/*
 * Passes the list actions menu's signer action for a follow pack view model to reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs

import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

internal suspend fun BaseAccountViewModel.reportListActionsMenuSignerErrors(viewModel: FollowPackViewModel) {
    reportSignerErrors(listActionsMenuSignerAction(viewModel))
}
