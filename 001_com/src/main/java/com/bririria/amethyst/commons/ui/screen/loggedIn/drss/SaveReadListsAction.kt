/*
 * Zero-argument callback that saves an entry's read and write lists on an IO coroutine tied to the
 * view model's scope, with the call wrapped in reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class SaveReadListsAction(
    private val accountViewModel: AccountViewModel,
    private val drss: DrssState,
    private val entry: DrssTreeEntry,
    private val account: Account,
    private val readDelegate: State<Address?>,
) : () -> Unit {
    override fun invoke() {
        accountViewModel.viewModelScope.launch(Dispatchers.IO) {
            accountViewModel.reportSignerErrors {
                // readDelegate is read when the coroutine runs, not when the callback was built.
                // The read list uses it if set and falls back to the entry's address, while the
                // write list is always the entry's own address; with readDelegate null, both
                // arguments equal entry.address.
                drss.setReadWriteLists(
                    readDelegate.value ?: entry.address,
                    entry.address,
                    account,
                )
            }
        }
    }
}
