/*
 * Posts a text message to a group room through the manager, turning optional reply and edit
 * messages into target references.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.cordn.CordnGroupManager
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal suspend fun sendCordnMessage(
    manager: CordnGroupManager,
    room: CordnGroupChatroom,
    text: String,
    reply: CordnDeliveredMessage?,
    edit: CordnDeliveredMessage?,
): CordnDeliveredMessage =
    manager.post(
        gid = room.gid,
        text = text,
        reply = reply?.target(),
        edit = edit?.target(),
    )
