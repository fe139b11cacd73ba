/*
 * Removes one user from a follow pack's set, running the removal inside the account view model's
 * reportSignerErrors block.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

internal suspend fun BaseAccountViewModel.reportListViewAndEditColumnSignerErrors(
    viewModel: FollowPackViewModel,
    user: User,
) {
    reportSignerErrors {
        viewModel.removeUserFromSet(user)
    }
}
