/*
 * Copies a code string to the clipboard, then shows the copied-to-clipboard notice; it suspends,
 * so it must run in a coroutine.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.ui.platform.Clipboard

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copied_to_clipboard
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.components.util.setText

/**
 * Copies [code] to the clipboard and shows a short notice confirming it.
 */
internal suspend fun copyCodeToClipboard(
    clipboard: Clipboard,
    code: String,
    shortNotice: ShortNotice,
) {
    // The copy runs before the notice, so the notice appears only after setText returns, and an
    // exception from setText skips it.
    clipboard.setText(code)
    shortNotice.show(Res.string.copied_to_clipboard.loadStringRes())
}
