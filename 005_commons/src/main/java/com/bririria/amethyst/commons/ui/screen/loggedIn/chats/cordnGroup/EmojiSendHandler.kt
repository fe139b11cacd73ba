/*
 * Adapts an emoji choice into a single-argument callback that posts a reaction to the delivered
 * message in this room's group.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Posts an emoji reaction targeting [message] through [trySend]. */
class EmojiSendHandler(
    private val scope: CoroutineScope,
    private val room: CordnGroupChatroom,
    private val message: CordnDeliveredMessage,
    private val noSession: String,
    private val sendFailed: String,
    private val accountViewModel: AccountViewModel,
    private val sendError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // The post runs in a coroutine on the given scope, so invoke returns without waiting for
        // it.
        scope.launch {
            // trySend supplies the manager; the emoji is posted to room.gid with message.target().
            trySend(noSession, room, sendFailed, accountViewModel, sendError) { mgr -> mgr.post(room.gid, emoji, null, message.target()) }
        }
    }
}
