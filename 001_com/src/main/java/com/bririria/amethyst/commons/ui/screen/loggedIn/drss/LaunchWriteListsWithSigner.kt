/*
 * Saves the picked address as the read list through the DRSS state, keeping the current write
 * list, with signer failures handed to reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

suspend fun BaseAccountViewModel.launchWriteListsWithSigner(
    drss: DrssState,
    picked: Address,
    account: Account,
    writeDelegate: State<Address?>,
) {
    reportSignerErrors {
        // When writeDelegate holds null, picked fills both lists.
        drss.setReadWriteLists(
            picked,
            writeDelegate.value ?: picked,
            account,
        )
    }
}
