/*
 * Turns posting a reference to an existing message into a plain callback. Each call launches a new
 * coroutine in the given scope that runs sendMessageCoroutine with the stored room, message, error
 * strings and error state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSendMessage(
    private val scope: CoroutineScope,
    private val room: CordnGroupChatroom,
    private val message: CordnDeliveredMessage,
    private val noSession: String,
    private val sendFailed: String,
    private val accountViewModel: AccountViewModel,
    private val sendError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; repeated calls start separate coroutines, and all of them end if
        // the scope is cancelled.
        scope.launch {
            sendMessageCoroutine(room, message, noSession, sendFailed, accountViewModel, sendError)
        }
    }
}
