/*
 * Runs a privacy change for one community channel as a suspending action that takes a coroutine
 * scope. The conversion target sets the direction: making the channel private also sends the
 * access role name, while making it public sends only the community and channel ids.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import kotlinx.coroutines.CoroutineScope

internal class ChangeConcordChannelPrivacyAction(
    private val target: ConcordChannelConversion,
    private val account: Account,
    private val communityId: String,
    private val accessRoleName: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (target.toPrivate) {
            // Convert public → private, restricted to the access role.
            account.concord.privatizeConcordChannel(
                communityId,
                target.channelIdHex,
                accessRoleName,
            )
        } else {
            // Convert private → public.
            account.concord.publicizeConcordChannel(
                communityId,
                target.channelIdHex,
            )
        }
    }
}
