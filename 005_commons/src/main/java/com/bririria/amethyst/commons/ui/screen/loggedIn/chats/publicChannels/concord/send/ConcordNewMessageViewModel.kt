/*
 * Holds the draft of one Concord channel message as Compose state and sends it to the community
 * and channel this object was built for.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.send

import androidx.compose.runtime.mutableStateOf
import com.bririria.amethyst.commons.model.Account

/** The message being written in a Concord channel: [message], sent by [sendPost]. */
class ConcordNewMessageViewModel(
    private val account: Account,
    private val communityId: String,
    private val channelId: String,
) {
    val message = mutableStateOf("")

    /** Sends the text (when there is some) and clears it. */
    suspend fun sendPost() {
        val text = message.value.trim()
        // A whitespace-only draft sends nothing and is left as typed.
        if (text.isEmpty()) return
        account.concord.sendConcordChannelMessage(communityId, channelId, text)
        // The draft is cleared only after the send call returns, so a send that throws keeps the
        // typed text.
        message.value = ""
    }
}
