/*
 * Flips a message's pin state in the room's group by posting a pin reference to it; the pinned
 * flag is the current state, so true sends REMOVE and false sends ADD.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.cordn.CordnGroupManager
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences

internal suspend fun CordnGroupManager.pinMessageCall(
    room: CordnGroupChatroom,
    message: CordnDeliveredMessage,
    pinned: Boolean,
) = post(
    room.gid,
    pinTarget = target(message),
    pinOp = if (pinned) CordnMessageReferences.PinOp.REMOVE else CordnMessageReferences.PinOp.ADD,
)
