/*
 * Shows a short notice, "Message not sent: ", followed by the exception's message, or by its class
 * name when that is null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.ui.components.ShortNotice

/** Tells the user a message did not go out, and why. */
internal suspend fun showConcordSendFailure(
    shortNotice: ShortNotice,
    e: Exception,
) {
    shortNotice.show("Message not sent: " + (e.message ?: e.javaClass.simpleName))
}
