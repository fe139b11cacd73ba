/*
 * Turns the current clipboard text into a browser target when the user pastes. The class holds the
 * clipboard, search engine, app launcher, focus manager and the field and ghost-range states, and
 * forwards them with the text to openBrowserTarget.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.bririria.amethyst.commons.browser.SearchEngines
import com.bririria.amethyst.commons.ui.components.util.getText
import com.bririria.amethyst.commons.ui.platform.AppLauncher

internal class BrowserLauncherClipboardPaste(
    private val clipboard: Clipboard,
    private val searchEngine: SearchEngines.SearchEngine,
    private val appLauncher: AppLauncher,
    private val focusManager: FocusManager,
    private val fieldDelegate: MutableState<TextFieldValue>,
    private val ghostDelegate: MutableState<TextRange?>,
) {
    /**
     * Suspends while the clipboard text is read, so it must be called from a coroutine.
     */
    suspend fun paste() {
        // When the clipboard yields null, the paste does nothing and neither state is touched.
        clipboard.getText()?.let {
            openBrowserTarget(searchEngine, appLauncher, focusManager, fieldDelegate, ghostDelegate, it)
        }
    }
}
