/*
 * Deletes one community channel as a suspending action. The channel id comes from the
 * constructor's id, and the editor supplies only its initialName, which is passed along with the
 * delete request.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import kotlinx.coroutines.CoroutineScope

internal class DeleteConcordChannelAction(
    private val account: Account,
    private val communityId: String,
    private val id: String,
    private val target: ConcordChannelEditor,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        account.concord.deleteConcordChannel(
            communityId,
            id,
            target.initialName,
        )
    }
}
