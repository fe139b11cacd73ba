/*
 * Sends the composed text to the room's group as a new message, a reply or an edit, through
 * trySend, whose Boolean result tells whether the post went out. When it fails, the draft and both
 * reply and edit selections are written back to their states so the user can try again.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal suspend fun cordnGroupChatSend(
    room: CordnGroupChatroom,
    text: String,
    reply: CordnDeliveredMessage?,
    edit: CordnDeliveredMessage?,
    noSession: String,
    sendFailed: String,
    accountViewModel: AccountViewModel,
    sendError: MutableState<String?>,
    replyingTo: MutableState<CordnDeliveredMessage?>,
    editing: MutableState<CordnDeliveredMessage?>,
) {
    // reply and edit each become a target only when non-null, so a plain message passes null for
    // both, and if both were set both references go into one post.
    val sent =
        trySend(noSession, room, sendFailed, accountViewModel, sendError) { mgr ->
            mgr.post(
                room.gid,
                visibleBody = text,
                target = reply?.let { target(it) },
                replaceTarget = edit?.let { target(it) },
            )
        }
    // On error, restore the text + reply/edit context so nothing is lost.
    if (!sent) {
        room.draft.value = text
        replyingTo.value = reply
        editing.value = edit
    }
}
