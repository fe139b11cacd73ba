/*
 * Revokes one invite link by its token, stores the result in Compose state and bumps a reload
 * counter; cleanup runs even when the call throws.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.ConcordRevokeResult
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry

internal suspend fun revokeInvite(
    account: Account,
    communityId: String,
    link: ConcordInviteListEntry,
    outcome: MutableState<ConcordRevokeResult?>,
    reloads: MutableIntState,
    revoking: MutableState<Boolean>,
    confirming: MutableState<ConcordInviteListEntry?>,
) {
    try {
        outcome.value = account.concord.revokeConcordInvite(communityId, link.token)
        // This runs only after outcome is set, so a thrown revoke leaves both outcome and the
        // counter unchanged.
        reloads.intValue++
    } finally {
        revoking.value = false
        confirming.value = null
    }
}
