/*
 * Wraps a ChatFileUploadState so that its reset can be handed to anything expecting a no-argument
 * callback.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.ChatFileUploadState

/** Resets the staged upload state. */
class ChatFileUploadReset(
    private val chatFileUploadState: ChatFileUploadState,
) : () -> Unit {
    override fun invoke() = chatFileUploadState.reset()
}
