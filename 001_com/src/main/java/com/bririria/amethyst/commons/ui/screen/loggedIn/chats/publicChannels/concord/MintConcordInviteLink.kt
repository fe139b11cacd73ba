package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account

internal suspend fun mintConcordInviteLink(
    account: Account,
    communityId: String,
    inviteLink: MutableState<String?>,
    minting: MutableState<Boolean>,
) {
    try {
        val link = account.concord.mintConcordInvite(communityId)
        // inviteLink is set only on success; on failure it keeps its prior value and the exception
        // propagates.
        inviteLink.value = link
    } finally {
        // The minting flag is cleared whether or not the invite could be created.
        minting.value = false
    }
}
