/*
 * Zero-argument callback that asks the account view model to unpin a pinned message from the given
 * community channel.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.actions.ConcordPinnedMessage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

internal class UnpinConcordRumorAction(
    private val accountViewModel: AccountViewModel,
    private val communityId: String,
    private val channelId: String,
    private val pinned: ConcordPinnedMessage,
) : () -> Unit {
    /**
     * Only the rumor id of the pinned message is passed on.
     */
    override fun invoke(): Unit = accountViewModel.unpinConcordRumor(communityId, channelId, pinned.rumorId)
}
