/*
 * Copies the given group reference string to the clipboard through the shared setText helper.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.ui.platform.Clipboard

import com.bririria.amethyst.commons.ui.components.util.setText

internal suspend fun copyGroupRef(
    clipboard: Clipboard,
    ref: String,
) {
    clipboard.setText(ref)
}
