package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * Copies the normalized URL of [relay] to the [Clipboard].
 */
suspend fun copyConcordRelayUrl(
    clipboard: Clipboard,
    relay: NormalizedRelayUrl,
) {
    // Copies the normalized URL form, which may differ from the text the user originally typed.
    clipboard.setText(relay.url)
}
