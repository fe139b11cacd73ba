/*
 * Wraps the picture update of a DRSS entry in the view model's reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

/**
 * Returns whatever reportSignerErrors returns. Being suspend, it must be called from a coroutine,
 * as DrssPictureSelected does.
 */
internal suspend fun BaseAccountViewModel.reportSignerErrorsBlock(
    state: DrssState,
    entry: DrssTreeEntry,
    image: String,
    account: Account,
) = reportSignerErrors {
    state.setPicture(entry.address, image, account)
}
