/*
 * Selects a message as the reply target and clears any edit in progress, the reverse of what
 * EditMessage does to the same two states.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class ReplyToMessage(
    private val message: CordnDeliveredMessage,
    private val replyingTo: MutableState<CordnDeliveredMessage?>,
    private val editing: MutableState<CordnDeliveredMessage?>,
) : () -> Unit {
    override fun invoke() {
        replyingTo.value = message
        editing.value = null
    }
}
