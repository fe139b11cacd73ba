/*
 * Suspending send step run by LaunchSendMessage: it passes postMessageCall to trySend, which
 * provides the group manager and gets the no-session and failure strings plus the error state, and
 * returns trySend's result.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal suspend fun sendMessageCoroutine(
    room: CordnGroupChatroom,
    message: CordnDeliveredMessage,
    noSession: String,
    sendFailed: String,
    accountViewModel: AccountViewModel,
    sendError: MutableState<String?>,
) = trySend(noSession, room, sendFailed, accountViewModel, sendError) { mgr ->
    mgr.postMessageCall(room, message)
}
