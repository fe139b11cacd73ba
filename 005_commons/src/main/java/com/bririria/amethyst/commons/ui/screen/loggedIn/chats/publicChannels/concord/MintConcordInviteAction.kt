/*
 * Mints an invite link for a community as a suspending action and reports the outcome through two
 * Compose state holders: one for the link and one for a minting flag.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.Account
import kotlinx.coroutines.CoroutineScope

internal class MintConcordInviteAction(
    private val account: Account,
    private val communityId: String,
    private val inviteLink: MutableState<String?>,
    private val minting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Mint an invite link for the community and keep it in state.
            val link = account.concord.mintConcordInvite(communityId)
            inviteLink.value = link
        } finally {
            minting.value = false
        }
    }
}
