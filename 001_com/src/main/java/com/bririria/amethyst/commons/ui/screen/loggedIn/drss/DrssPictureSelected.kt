/*
 * Turns a chosen image string into a background update of an entry's picture.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each call launches a coroutine on the IO dispatcher in the view model scope, so the caller
 * returns before the update finishes.
 */
internal fun DrssPictureSelected(
    drss: DrssState,
    entry: DrssTreeEntry,
    account: Account,
    accountViewModel: AccountViewModel,
): (String) -> Unit =
    { image ->
        accountViewModel.viewModelScope.launch(Dispatchers.IO) {
            // The image is passed on as given, including an empty string.
            accountViewModel.reportSignerErrorsBlock(drss, entry, image, account)
        }
    }
