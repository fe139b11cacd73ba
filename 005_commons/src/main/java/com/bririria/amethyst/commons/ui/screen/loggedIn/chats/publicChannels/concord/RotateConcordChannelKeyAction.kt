/*
 * Rotates the key of one community channel when invoked by handing the community id and the map
 * entry's key to the account view model.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class RotateConcordChannelKeyAction(
    private val accountViewModel: AccountViewModel,
    private val communityId: String,
    private val entry: Map.Entry<String, ConcordChannel>,
) : () -> Unit {

    override fun invoke() {
        accountViewModel.rotateConcordChannelKey(communityId, entry.key)
    }
}
