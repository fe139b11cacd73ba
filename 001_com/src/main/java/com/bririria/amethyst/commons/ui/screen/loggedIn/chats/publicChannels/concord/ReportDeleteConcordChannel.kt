/*
 * Deletes a community channel through the account's Concord handler, passing the editor's initial
 * name, and runs it inside accountViewModel.reportSignerErrors, whose result this function
 * returns.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

internal suspend fun reportDeleteConcordChannel(
    accountViewModel: AccountViewModel,
    account: Account,
    communityId: String,
    id: String,
    target: ConcordChannelEditor,
) = accountViewModel.reportSignerErrors {
    account.concord.deleteConcordChannel(communityId, id, target.initialName)
}
