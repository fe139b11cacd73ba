/*
 * Starts editing a message: invoking the callback marks it as edited, drops any reply selection so
 * reply and edit stay exclusive, and loads its content from the annotation index into the room
 * draft.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class EditMessage(
    private val message: CordnDeliveredMessage,
    private val room: CordnGroupChatroom,
    private val editing: MutableState<CordnDeliveredMessage?>,
    private val replyingTo: MutableState<CordnDeliveredMessage?>,
    private val annotations: State<CordnAnnotationIndex>,
) : () -> Unit {
    override fun invoke() {
        editing.value = message
        replyingTo.value = null
        // When the index has no content for this envelope id, the draft becomes an empty string
        // instead of keeping earlier text.
        room.draft.value = annotations.value.contentOf(message.envelope.id) ?: ""
    }
}
