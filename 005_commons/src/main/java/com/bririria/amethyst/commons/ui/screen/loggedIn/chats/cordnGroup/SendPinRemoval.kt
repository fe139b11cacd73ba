/*
 * Asks a group room to unpin a message by posting a pin REMOVE operation that targets it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences

internal suspend fun sendPinRemoval(
    noSession: String,
    room: CordnGroupChatroom,
    sendFailed: String,
    accountViewModel: AccountViewModel,
    sendError: MutableState<String?>,
    message: CordnDeliveredMessage,
) {
    // The post runs as the block given to trySend, which also receives the no-session and
    // send-failure texts and the error state, and hands the block a manager.
    trySend(noSession, room, sendFailed, accountViewModel, sendError) { manager ->
        manager.post(
            gid = room.gid,
            pin = CordnMessageReferences.PinOp.REMOVE,
            target = message.target(),
        )
    }
}
