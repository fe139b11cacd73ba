/*
 * Zero-argument callback that asks for a jump to the pinned message's rumor id and then dismisses
 * the surrounding view.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.actions.ConcordPinnedMessage

internal class JumpToPinnedMessageAction(
    private val onJumpToMessage: (String) -> Unit,
    private val pinned: ConcordPinnedMessage,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke(): Unit = run {
        onJumpToMessage(pinned.rumorId)
        // Dismissal runs only after the jump request has been made.
        onDismiss()
    }
}
