/*
 * Adds one user to a follow pack's set, running addUserToSet inside the account view model's
 * reportSignerErrors block.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

internal suspend fun BaseAccountViewModel.reportAddUserSignerErrors(
    viewModel: FollowPackViewModel,
    user: User,
) {
    reportSignerErrors {
        viewModel.addUserToSet(user)
    }
}
