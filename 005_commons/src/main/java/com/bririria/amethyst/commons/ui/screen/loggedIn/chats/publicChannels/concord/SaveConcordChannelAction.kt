/*
 * Saves the result of the channel editor as a suspending action. Whether the editor already has a
 * channel id decides between creating a new channel and renaming an existing one.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import kotlinx.coroutines.CoroutineScope

internal class SaveConcordChannelAction(
    private val editor: ConcordChannelEditor,
    private val account: Account,
    private val communityId: String,
    private val newName: String,
    private val makePrivate: Boolean,
    private val accessRoleName: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val existing = editor.channelIdHex
        // A null id means a new channel, created with the name, privacy flag and access role; the
        // rename path ignores makePrivate and accessRoleName.
        if (existing == null) {
            account.concord.createConcordChannel(
                communityId,
                newName,
                makePrivate,
                accessRoleName,
            )
        } else {
            // An existing channel only gets its name changed.
            account.concord.renameConcordChannel(communityId, existing, newName)
        }
    }
}
