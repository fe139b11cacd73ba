/*
 * Runs the invite revocation for one community link inside the view model's reportSignerErrors
 * block, passing every state holder on to revokeInvite unchanged.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.ConcordRevokeResult
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry

internal suspend fun reportRevokeErrors(
    accountViewModel: AccountViewModel,
    account: Account,
    communityId: String,
    link: ConcordInviteListEntry,
    outcome: MutableState<ConcordRevokeResult?>,
    reloads: MutableIntState,
    revoking: MutableState<Boolean>,
    confirming: MutableState<ConcordInviteListEntry?>,
) {
    // Any exception revokeInvite rethrows reaches this block only after its finally has already
    // cleared revoking and confirming.
    accountViewModel.reportSignerErrors {
        revokeInvite(account, communityId, link, outcome, reloads, revoking, confirming)
    }
}
