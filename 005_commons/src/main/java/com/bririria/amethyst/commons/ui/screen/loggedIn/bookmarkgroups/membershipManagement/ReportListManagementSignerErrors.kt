package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.membershipManagement

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

// Runs the list management action for the note, reporting any signer errors it raises.
suspend fun BaseAccountViewModel.reportListManagementSignerErrors(
    accountViewModel: AccountViewModel,
    note: AddressableNote,
) {
    // The action is built from the passed accountViewModel, while reportSignerErrors runs on this
    // receiver view model.
    reportSignerErrors(note.listManagementSignerAction(accountViewModel))
}
