/*
 * Runs setReadWriteListsSigned inside reportSignerErrors, so signer errors are reported through
 * the view model; the write target is writeDelegate's value at call time, or the entry's own list
 * when that value is null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

/** Updates the read/write lists, reporting any signer errors through the view model. */
suspend fun BaseAccountViewModel.launchSetReadWriteLists(
    state: DrssState,
    entry: DrssTreeEntry,
    account: Account,
    writeDelegate: State<Address?>,
) {
    reportSignerErrors {
        setReadWriteListsSigned(state, entry, account, writeDelegate)
    }
}
