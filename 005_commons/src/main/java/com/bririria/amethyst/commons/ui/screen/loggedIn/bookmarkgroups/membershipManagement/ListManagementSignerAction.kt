package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.membershipManagement

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent

/** The list management action on the account's bookmark set [this]: asks its relays to delete the set (NIP-09). */
fun AddressableNote.listManagementSignerAction(accountViewModel: AccountViewModel): suspend () -> Unit =
    {
        val account = accountViewModel.account
        event?.let { account.sendMyPublicAndPrivateOutbox(account.sign(DeletionRequestEvent.build(listOf(it)))) }
    }
