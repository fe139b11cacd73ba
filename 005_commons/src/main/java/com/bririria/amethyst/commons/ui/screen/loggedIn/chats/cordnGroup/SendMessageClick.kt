package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The per-message click handler: reads the target's current pin state from the
 * annotations at click time (not when the callback was built) and sends the
 * resulting action through [trySend].
 */
class SendMessageClick(
    private val message: CordnDeliveredMessage,
    private val scope: CoroutineScope,
    private val annotations: State<CordnAnnotationIndex>,
    private val room: CordnGroupChatroom,
    private val noSession: String,
    private val sendFailed: String,
    private val accountViewModel: AccountViewModel,
    private val sendError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The index is read when clicked, not when this handler is built, so a pin or unpin that
        // landed after the row was composed still decides the action.
        val index = annotations.value
        val isPinned = index.isPinned(message.envelope.id)
        // isPinned is taken before launching, so the sent action matches the state at the click.
        scope.launch {
            trySend(noSession, room, sendFailed, accountViewModel, sendError, sendMessageAction(room, message, isPinned))
        }
    }
}
