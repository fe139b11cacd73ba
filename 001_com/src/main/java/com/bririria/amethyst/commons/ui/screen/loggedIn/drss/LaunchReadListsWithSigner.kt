package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

/**
 * The delegate is read once, when the call is made. A later change to its state has no effect on
 * lists set by this call.
 */
suspend fun BaseAccountViewModel.launchReadListsWithSigner(
    drss: DrssState,
    picked: Address,
    account: Account,
    readDelegate: State<Address?>,
) {
    reportSignerErrors {
        // Keeps the current read list, falling back to the picked one when none is set
        drss.setReadWriteLists(
            readDelegate.value ?: picked,
            picked,
            account,
        )
    }
}
