package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Copies a group relay URL [relay] to the system clipboard. */
internal suspend fun copyRelayUrl(
    clipboard: Clipboard,
    relay: NormalizedRelayUrl,
) {
    // Copies the url string of the normalized relay, so the pasted text is the normalized form
    // rather than the user's own input.
    clipboard.setText(relay.url)
}
