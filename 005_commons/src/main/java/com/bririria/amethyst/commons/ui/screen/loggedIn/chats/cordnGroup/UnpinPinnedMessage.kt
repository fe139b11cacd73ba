/*
 * Binds one message to onUnpin, so the result can be called with no arguments and passes the whole
 * message on.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

internal class UnpinPinnedMessage(
    private val onUnpin: (CordnDeliveredMessage) -> Unit,
    private val message: CordnDeliveredMessage,
) : () -> Unit {
    override fun invoke() = onUnpin(message)
}
