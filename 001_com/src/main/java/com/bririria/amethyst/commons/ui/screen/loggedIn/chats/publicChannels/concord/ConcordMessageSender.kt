/*
 * Sends the composed Concord message, runs the caller's callback once the send returns, and
 * reports any failure through a short notice shown on the main dispatcher.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.send.ConcordNewMessageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.sendConcordMessage(
    newMessageModel: ConcordNewMessageViewModel,
    onMessageSent: suspend () -> Unit,
    shortNotice: ShortNotice,
) {
    try {
        newMessageModel.sendPost()
        // An exception thrown by this callback also lands in the catch and is shown as a send
        // failure.
        onMessageSent()
    } catch (e: Exception) {
        // Cancellation is caught here too; if the coroutine was cancelled this rethrows, so
        // cancellation is never shown as a failed send.
        currentCoroutineContext().ensureActive()
        launch(Dispatchers.Main) { showConcordSendFailure(shortNotice, e) }
    }
}
