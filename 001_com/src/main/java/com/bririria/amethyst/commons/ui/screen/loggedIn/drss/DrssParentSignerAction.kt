/*
 * Builds a click callback that moves a DRSS entry under a new parent. When invoked, it launches a
 * coroutine on the IO dispatcher in the view model's scope and calls setParent on the state,
 * wrapped in reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Nothing runs when the lambda is built. Each invocation starts a new coroutine, so repeated
 * clicks issue repeated setParent calls.
 */
internal fun DrssParentSignerAction(
    drss: DrssState,
    parent: Address,
    entry: DrssTreeEntry,
    account: Account,
    accountViewModel: AccountViewModel,
    parentOf: (Address) -> Address?,
): () -> Unit =
    {
        accountViewModel.viewModelScope.launch(Dispatchers.IO) {
            accountViewModel.reportSignerErrors {
                // parentOf is passed through to setParent unchanged.
                drss.setParent(entry.address, parent, account, parentOf)
            }
        }
    }
