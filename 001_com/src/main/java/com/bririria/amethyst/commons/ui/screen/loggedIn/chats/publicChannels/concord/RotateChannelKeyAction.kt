/*
 * Wraps channel key rotation as a no-argument callback: invoking it asks the account view model to
 * rotate the key of the entry's channel in the given community.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class RotateChannelKeyAction(
    private val accountViewModel: AccountViewModel,
    private val communityId: String,
    private val entry: MutableMap.MutableEntry<String, ConcordChannel>,
) : () -> Unit {
    override fun invoke() {
        accountViewModel.rotateConcordChannelKey(communityId, entry.key)
    }
}
