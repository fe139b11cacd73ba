/*
 * Copies a fixed invite link to the given clipboard when invoked; the call suspends, so it must
 * run inside a coroutine.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.ui.platform.Clipboard

import com.bririria.amethyst.commons.ui.components.util.setText

internal class InviteLinkCopier(
    private val clipboard: Clipboard,
    private val link: String,
) {
    suspend operator fun invoke() {
        clipboard.setText(link)
    }
}
