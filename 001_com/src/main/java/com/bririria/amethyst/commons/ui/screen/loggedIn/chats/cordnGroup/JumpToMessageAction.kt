/*
 * Wraps a jump callback and a delivered message as a no-argument function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class JumpToMessageAction(
    val onJumpTo: (String) -> Unit,
    val message: CordnDeliveredMessage,
) : () -> Unit {
    override fun invoke() {
        // Only the message's envelope id reaches the callback.
        onJumpTo(message.envelope.id)
    }
}
