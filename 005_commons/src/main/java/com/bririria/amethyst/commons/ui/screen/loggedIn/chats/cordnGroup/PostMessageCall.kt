/*
 * Posts to the room's group an entry that refers to the given message only as its target, with no
 * visible body passed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.cordn.CordnGroupManager
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal suspend fun CordnGroupManager.postMessageCall(
    room: CordnGroupChatroom,
    message: CordnDeliveredMessage,
) = post(
    room.gid,
    target = target(message),
)
