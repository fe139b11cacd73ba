/*
 * Puts the copied text on the given Compose clipboard through the setText extension, suspending
 * while it runs.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.ui.platform.Clipboard
import com.bririria.amethyst.commons.ui.components.util.setText

internal suspend fun copyToClipboard(
    clipboard: Clipboard,
    copied: String,
) = clipboard.setText(copied)
