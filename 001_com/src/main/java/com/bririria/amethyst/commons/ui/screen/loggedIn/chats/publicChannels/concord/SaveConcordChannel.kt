/*
 * Creates or renames a community channel through the account's Concord handler, choosing the call
 * by whether the editor already carries a channel id.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account

internal suspend fun saveConcordChannel(
    editor: ConcordChannelEditor,
    account: Account,
    communityId: String,
    newName: String,
    makePrivate: Boolean,
    accessRoleName: String,
) {
    val concord = account.concord
    val channelIdHex = editor.channelIdHex
    // No channel id yet means the editor is creating a new channel.
    if (channelIdHex == null) {
        concord.createConcordChannel(communityId, newName, makePrivate, accessRoleName)
    } else {
        // Renaming passes neither makePrivate nor accessRoleName, so an existing channel's privacy
        // and access role are not changed here.
        concord.renameConcordChannel(communityId, channelIdHex, newName)
    }
}
