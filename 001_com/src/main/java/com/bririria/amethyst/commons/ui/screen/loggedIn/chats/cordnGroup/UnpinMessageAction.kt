/*
 * Wraps an unpin callback and a delivered message as a no-argument function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class UnpinMessageAction(
    val onUnpin: (CordnDeliveredMessage) -> Unit,
    val message: CordnDeliveredMessage,
) : () -> Unit {
    override fun invoke() {
        // Hands the callback the whole message, not just its envelope id.
        onUnpin(message)
    }
}
