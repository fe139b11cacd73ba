/*
 * Does the same as reportListViewAndEditColumnSignerErrors: removes one user from the follow
 * pack's set inside the account's reportSignerErrors block.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

internal suspend fun BaseAccountViewModel.reportRemoveUserSignerErrors(
    viewModel: FollowPackViewModel,
    user: User,
) {
    reportSignerErrors {
        viewModel.removeUserFromSet(user)
    }
}
