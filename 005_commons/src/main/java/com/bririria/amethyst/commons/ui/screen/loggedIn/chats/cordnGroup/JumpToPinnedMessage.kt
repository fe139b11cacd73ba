/*
 * Wraps one message as a no-argument action that calls onJumpTo with that message envelope's id.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class JumpToPinnedMessage(
    private val onJumpTo: (String) -> Unit,
    private val message: CordnDeliveredMessage,
) : () -> Unit {
    override fun invoke() {
        onJumpTo(message.envelope.id)
    }
}
