/*
 * Suspends while placing the given URI string on the Compose clipboard through setText.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import androidx.compose.ui.platform.Clipboard

import com.bririria.amethyst.commons.ui.components.util.setText

suspend fun copyToClipboard(
    clipboard: Clipboard,
    uri: String,
) {
    clipboard.setText(uri)
}
